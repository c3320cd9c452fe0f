package com.norvira.savemysnapsplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.google.analytics.tracking.android.EasyTracker;
import com.habosa.javasnap.Snap;
import com.habosa.javasnap.Snapchat;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class PhotoSnapActivity extends Activity {

    protected SessionApplication session;

    SharedPreferences settings;
    Snap snap;
    File snapFile;
    ProgressDialog dialog;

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

    @Override
    public void onBackPressed()
    {
        boolean snapsviewed = settings.getBoolean("snapsviewed", false);
        if(snapsviewed){
            new setSnapFlags(session.getSnapchat()).execute(true, false, false);
        }
        if((dialog != null)&&(dialog.isShowing())){
            dialog.dismiss();
        }
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // register crash handling
        CrashManager.registerExceptions(this);

        // get session for setting recipient
        session = (SessionApplication) this.getApplication();

        InterstitialManager.try_display(this, session);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_photo_received);

        functions.setupActivityAd(this, (LinearLayout) findViewById(R.id.adView));

        Intent intent = getIntent();
        // unserializes the Snap passed in the intent
        @SuppressWarnings("unchecked")
        HashMap<String, Snap> hashMapSnap = (HashMap) intent.getSerializableExtra("data");
        snap = hashMapSnap.get("snap");

        settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        boolean showsnaptime = settings.getBoolean("showsnaptime", false);
        if(showsnaptime){
            Toast.makeText(this, getString(R.string.view_time).replace("$1", String.valueOf(snap.getTime())), Toast.LENGTH_SHORT).show();
        }

        AppRater.app_launched(this);

        ImageView snapimage = (ImageView) findViewById(R.id.imageView);

        // progress dialog shown while the photo loads
        ProgressDialog progressDialog;
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading Photo");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        File cacheDir = new File(Environment.getExternalStorageDirectory().toString()+"/SaveMySnaps/Cache");
        String filename = snap.getId() + ".jpg.nomedia";
        snapFile = new File(cacheDir, filename);

        if(snapFile.length() == 0){
            Toast.makeText(this, getString(R.string.file_not_cached), Toast.LENGTH_SHORT).show();
            snapFile.delete();
            finish();
            return;
        }

        AQuery aq;
        aq = new AQuery(this);
        aq.id(snapimage).progress(progressDialog).image(snapFile, 1024);

        ImageView menuButton = (ImageView) findViewById(R.id.menuButton);
        menuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showMenu();
            }
        });

        boolean autosave = settings.getBoolean("savesnaps",  false);
        if(autosave){
            File saveDir = new File(Environment.getExternalStorageDirectory().toString() + "/SaveMySnaps");
            File file = new File(cacheDir, snap.getId() + ".jpg.nomedia");
            File dst = new File(saveDir, snap.getSender() + "_" + snap.getId() + ".jpg");
            try {
                Helper.copy(file, dst);
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(Uri.fromFile(dst));
                sendBroadcast(mediaScanIntent);
                Toast.makeText(this, getString(R.string.autosaved), Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                Toast.makeText(this, getString(R.string.action_failed_autosave), Toast.LENGTH_SHORT).show();
            }
        }

        ImageView replyButton = (ImageView) findViewById(R.id.replyButton);
        replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(settings.contains("replyarrowviewed")){
                    boolean replyarrowviewed = settings.getBoolean("replyarrowviewed", true);
                    if(replyarrowviewed){
                        new setSnapFlags(session.getSnapchat()).execute(true, false, false, false);
                    }

                    Toast.makeText(PhotoSnapActivity.this, getString(R.string.recipient_set).replace("$1", snap.getSender()), Toast.LENGTH_SHORT).show();

                    session.setRecipient(snap.getSender());

                    Intent mainIntent  = new Intent(PhotoSnapActivity.this,MainActivity.class);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);

                    startActivity(mainIntent);
                    overridePendingTransition(0, 0);
                    finish();

                }else{
                    settings.edit().putBoolean("replyarrowviewed", true).commit();
                    new AlertDialog.Builder(new ContextThemeWrapper(PhotoSnapActivity.this, android.R.style.Theme_Holo_Light_Dialog)).setTitle(R.string.preference_replyarrowviewed).setMessage(R.string.preference_replyarrowviewed_dialog_summary).setPositiveButton(R.string.button_ok,  new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
                }
            }
        });

    }

    public void showMenu(){

        final CharSequence[] items = {getString(R.string.mark_viewed), getString(R.string.save), getString(R.string.share), getString(R.string.send_as_snap), getString(R.string.mark_screenshot), getString(R.string.mark_replayed), getString(R.string.reply) };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.choose_action));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(getString(R.string.mark_viewed))) {
                    new setSnapFlags(session.getSnapchat()).execute(true, false, false);
                } else if (items[item].equals(getString(R.string.mark_screenshot))) {
                    new setSnapFlags(session.getSnapchat()).execute(false, true, false);
                } else if (items[item].equals(getString(R.string.mark_replayed))) {
                    new setSnapFlags(session.getSnapchat()).execute(false, false, true);
                } else if (items[item].equals(getString(R.string.save))) {
                    File cacheDir = new File(Environment.getExternalStorageDirectory().toString()+"/SaveMySnaps/Cache");
                    File saveDir = new File(Environment.getExternalStorageDirectory().toString()+"/SaveMySnaps");
                    File file = new File(cacheDir, snap.getId()+".jpg.nomedia");
                    File dst = new File(saveDir, snap.getSender()+"_"+snap.getId()+".jpg");
                    try {
                        Helper.copy(file,dst);
                    } catch (IOException e) {
                        Toast.makeText(PhotoSnapActivity.this, getString(R.string.action_failed_save), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Toast.makeText(PhotoSnapActivity.this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.fromFile(dst));
                    sendBroadcast(intent);

                }else if(items[item].equals(getString(R.string.share))){
                    File cacheDir = new File(Environment.getExternalStorageDirectory().toString()+"/SaveMySnaps/Cache");
                    File file = new File(cacheDir, snap.getId() + ".jpg.nomedia");
                    File dst = new File(cacheDir, snap.getId() + ".jpg");
                    try {
                        Helper.copy(file,dst);
                    } catch (IOException e) {
                        Toast.makeText(PhotoSnapActivity.this, getString(R.string.action_failed_save_share), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    file = dst;

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/jpeg");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                    startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
                } else if (items[item].equals(getString(R.string.send_as_snap))) {
                    File cacheDir = new File(Environment.getExternalStorageDirectory().toString()+"/SaveMySnaps/Cache");
                    File file = new File(cacheDir, snap.getId()+".jpg.nomedia");

                    Intent EditorIntent  = new Intent(PhotoSnapActivity.this, EditorActivity.class);
                    EditorIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    EditorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    EditorIntent.putExtra("url", file.getAbsolutePath());
                    EditorIntent.putExtra("saved", true);

                    startActivity(EditorIntent);
                    overridePendingTransition(0, 0);
                    finish();

                } else if (items[item].equals(getString(R.string.reply))) {

                    Toast.makeText(PhotoSnapActivity.this, getString(R.string.recipient_set).replace("$1", snap.getSender()), Toast.LENGTH_SHORT).show();

                    session.setRecipient(snap.getSender());

                    Intent mainIntent  = new Intent(PhotoSnapActivity.this,MainActivity.class);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);

                    startActivity(mainIntent);
                    overridePendingTransition(0, 0);
                    finish();

                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // marks a snap as viewed, screenshot and/or replayed (via asynchronous task)
    private class setSnapFlags extends AsyncTask<Object, Void, Boolean> {

        private Snapchat snapchat;
        private boolean showToast = true;

        public setSnapFlags(Snapchat sc) {
            snapchat = sc;
        }

        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            if(params.length > 3){
                showToast = (Boolean) params[3];
            }
            try {
                return snapchat.setSnapFlags(snap, (Boolean) params[0], (Boolean) params[1], (Boolean) params[2]);
            } catch (Exception e) {
                return false;
            }
        }

        protected void onPostExecute(Boolean success) {
            if (showToast && !success) {
                Toast.makeText(PhotoSnapActivity.this, getString(R.string.action_failed), Toast.LENGTH_SHORT).show();
            }
        }

    }

}
