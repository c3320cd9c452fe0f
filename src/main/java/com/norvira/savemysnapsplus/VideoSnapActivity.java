/*
 * Plays a received video snap from the cache full-screen, looping, with its overlay image drawn on
 * top when one is cached. onCreate reads the Snap from the "data" extra and derives snapFile from
 * its id. It closes the screen if that file is empty or missing; otherwise it may autosave, then
 * wires the menu and reply buttons. save, reply and the menu act on the snap and snapFile fields
 * set there. setSnapFlags sends the viewed, screenshot and replayed flags through the session's
 * Snapchat client in the background, and Back sends the viewed flag only while the "snapsviewed"
 * preference is on.
 */
package com.norvira.savemysnapsplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.analytics.tracking.android.EasyTracker;
import com.habosa.javasnap.Snap;
import com.habosa.javasnap.Snapchat;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * The video twin of PhotoSnapActivity: plays a received video snap from the cache, looping, with
 * its overlay (if the snap came zipped with one) drawn over it.
 */
public class VideoSnapActivity extends Activity {

    protected SessionApplication session;

    /**
     * settings, snap, snapFile and cacheDir are all set in onCreate before any button is wired,
     * and the handlers and setSnapFlags read them later.
     */
    SharedPreferences settings;
    Snap snap;
    File snapFile;
    File cacheDir;

    @Override
    public void onStart()
    {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    /**
     * The flag request keeps running after finish, so its failure toast can still appear once this
     * screen is gone.
     */
    @Override
    public void onBackPressed()
    {
        if(settings.getBoolean("snapsviewed", false)){
            // Three parameters leave showToast true, so a failed viewed flag is reported.
            new setSnapFlags(session.getSnapchat()).execute(true, false, false);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // register crash handling
        CrashManager.registerExceptions(this);

        session = (SessionApplication) this.getApplication();

        InterstitialManager.try_display(this, session);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_received);

        functions.setupActivityAd(this, (LinearLayout) findViewById(R.id.adView));

        // unserializes the Snap passed in the intent
        @SuppressWarnings("unchecked")
        HashMap<String, Snap> hashMapSnap = (HashMap) getIntent().getSerializableExtra("data");
        // A missing extra throws at this get; a map without "snap" leaves snap null, which fails
        // at the first snap call below.
        snap = hashMapSnap.get("snap");

        settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        if(settings.getBoolean("showsnaptime", false)){
            // view_time carries a $1 placeholder replaced by snap.getTime(); for a time of 7 the
            // toast shows the text with 7 in place of $1.
            Toast.makeText(this, getString(R.string.view_time).replace("$1", String.valueOf(snap.getTime())), Toast.LENGTH_SHORT).show();
        }

        AppRater.app_launched(this);

        cacheDir = new File(Environment.getExternalStorageDirectory().toString()+"/SaveMySnaps/Cache");
        // The cache name is the snap id plus .mp4.nomedia, so id 123 gives Cache/123.mp4.nomedia;
        // it must match the name the snap was cached under.
        snapFile = new File(cacheDir, snap.getId() + ".mp4.nomedia");

        // length is 0 both for a missing file and an empty one. delete clears an empty leftover
        // and does no harm when nothing exists. The return keeps the rest of onCreate from wiring
        // views for a screen that is closing.
        if(snapFile.length() == 0){
            Toast.makeText(this, getString(R.string.file_not_cached), Toast.LENGTH_SHORT).show();
            snapFile.delete();
            finish();
            return;
        }

        VideoView videoView = (VideoView) findViewById(R.id.videoView);
        // Looping is set on preparation because the MediaPlayer is only handed to this listener
        // then.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });
        videoView.setVideoURI(Uri.fromFile(snapFile));
        videoView.requestFocus();
        videoView.start();

        // the overlay left by a zipped snap, if any
        File overlayFile = new File(cacheDir, snap.getId() + "_overlay.jpg.nomedia");
        // A missing overlay also has length 0, so snaps without one show just the video.
        if(overlayFile.length() > 0){
            ((ImageView) findViewById(R.id.overlayView)).setImageBitmap(BitmapFactory.decodeFile(overlayFile.getAbsolutePath()));
        }

        findViewById(R.id.menuButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });

        // Runs on every open while the preference is on, so opening the same snap again rewrites
        // the same saved file.
        if(settings.getBoolean("savesnaps", false)){
            if(save()){
                Toast.makeText(this, getString(R.string.autosaved), Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(this, getString(R.string.action_failed_autosave), Toast.LENGTH_SHORT).show();
            }
        }

        findViewById(R.id.replyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap only stores true and shows a dialog explaining the button. Later
                // taps send the viewed flag when the stored value is true and then reply. contains
                // tells the first tap apart from a stored false, which replies without sending a
                // flag.
                if(settings.contains("replyarrowviewed")){
                    if(settings.getBoolean("replyarrowviewed", true)){
                        // The fourth parameter false turns off the failure toast for this request,
                        // as reply closes the screen right after.
                        new setSnapFlags(session.getSnapchat()).execute(true, false, false, false);
                    }
                    reply();
                }else{
                    settings.edit().putBoolean("replyarrowviewed", true).commit();
                    new AlertDialog.Builder(new ContextThemeWrapper(VideoSnapActivity.this, android.R.style.Theme_Holo_Light_Dialog)).setTitle(R.string.preference_replyarrowviewed).setMessage(R.string.preference_replyarrowviewed_dialog_summary).setPositiveButton(R.string.button_ok, null).show();
                }
            }
        });

    }

    // copies the video to SaveMySnaps/<sender>_<id>.mp4 and has it scanned
    private boolean save(){
        // For sender x and id 7 the copy is SaveMySnaps/x_7.mp4 on external storage. Helper.copy
        // needs the SaveMySnaps folder to exist and overwrites any earlier copy; a copy error
        // returns false.
        File dst = new File(Environment.getExternalStorageDirectory().toString()+"/SaveMySnaps", snap.getSender()+"_"+snap.getId()+".mp4");
        try {
            Helper.copy(snapFile, dst);
        } catch (IOException e) {
            return false;
        }
        // Only reached after a complete copy, so a failed copy is never scanned.
        functions.scanFile(this, dst);
        return true;
    }

    // sets the sender as recipient and goes back to the camera
    private void reply(){
        Toast.makeText(this, getString(R.string.recipient_set).replace("$1", snap.getSender()), Toast.LENGTH_SHORT).show();
        // The session keeps the recipient for MainActivity. NEW_TASK with CLEAR_TASK removes every
        // activity in the task before MainActivity starts, so Back does not return to this snap.
        session.setRecipient(snap.getSender());
        Intent MainIntent = new Intent(this, MainActivity.class);
        MainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(MainIntent);
        overridePendingTransition(0, 0);
        finish();
    }

    public void showMenu(){

        // Order only sets how the list looks; the handler below matches each choice by its label.
        final CharSequence[] items = {getString(R.string.mark_viewed), getString(R.string.save), getString(R.string.share), getString(R.string.send_as_snap), getString(R.string.mark_screenshot), getString(R.string.mark_replayed), getString(R.string.reply) };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.choose_action));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Labels must be distinct for the text match to work; each of the three flag
                // choices sets exactly one flag and leaves the toast on.
                if (items[item].equals(getString(R.string.mark_viewed))) {
                    new setSnapFlags(session.getSnapchat()).execute(true, false, false);
                } else if (items[item].equals(getString(R.string.mark_screenshot))) {
                    new setSnapFlags(session.getSnapchat()).execute(false, true, false);
                } else if (items[item].equals(getString(R.string.mark_replayed))) {
                    new setSnapFlags(session.getSnapchat()).execute(false, false, true);
                } else if (items[item].equals(getString(R.string.save))) {
                    if(save()){
                        Toast.makeText(VideoSnapActivity.this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(VideoSnapActivity.this, getString(R.string.action_failed_save), Toast.LENGTH_SHORT).show();
                    }
                } else if (items[item].equals(getString(R.string.share))) {
                    // The share copy drops the .nomedia suffix the cached original has. It
                    // overwrites any earlier copy and stays in the cache directory.
                    File dst = new File(cacheDir, snap.getId() + ".mp4");
                    try {
                        Helper.copy(snapFile, dst);
                    } catch (IOException e) {
                        Toast.makeText(VideoSnapActivity.this, getString(R.string.action_failed_save_share), Toast.LENGTH_SHORT).show();
                        // This return only leaves the click handler; the activity stays open.
                        return;
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("video/mp4");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(dst));
                    startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
                } else if (items[item].equals(getString(R.string.send_as_snap))) {
                    Intent EditorIntent = new Intent(VideoSnapActivity.this, VideoEditorActivity.class);
                    // CLEAR_TASK with NEW_TASK leaves VideoEditorActivity as the only activity in
                    // the task, and finish also closes this screen.
                    EditorIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    EditorIntent.putExtra("url", snapFile.getAbsolutePath());
                    startActivity(EditorIntent);
                    overridePendingTransition(0, 0);
                    finish();
                } else if (items[item].equals(getString(R.string.reply))) {
                    reply();
                }
            }
        });
        builder.create().show();
    }

    // marks a snap as viewed, screenshot and/or replayed (via asynchronous task)
    private class setSnapFlags extends AsyncTask<Object, Void, Boolean> {

        private Snapchat snapchat;
        private boolean showToast = true;

        public setSnapFlags(Snapchat sc) {
            snapchat = sc;
        }

        /**
         * Takes three Booleans for viewed, screenshot and replayed, plus an optional fourth for
         * the toast. A missing or non-Boolean flag among the first three is caught and counts as
         * failure.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            if(params.length > 3){
                // Written on the worker thread and read in onPostExecute; AsyncTask makes writes
                // in doInBackground visible there.
                showToast = (Boolean) params[3];
            }
            try {
                // The three flags are sent together for the snap held by the activity; any
                // exception from the client becomes false.
                return snapchat.setSnapFlags(snap, (Boolean) params[0], (Boolean) params[1], (Boolean) params[2]);
            } catch (Exception e) {
                return false;
            }
        }

        protected void onPostExecute(Boolean success) {
            // Success shows nothing; a failure shows a toast unless the fourth parameter was
            // false.
            if (showToast && !success) {
                Toast.makeText(VideoSnapActivity.this, getString(R.string.action_failed), Toast.LENGTH_SHORT).show();
            }
        }

    }

}
