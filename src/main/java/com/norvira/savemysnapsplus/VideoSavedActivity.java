/*
 * Plays the video file named by the "url" extra full-screen with a MediaController, looping, and
 * offers a menu to delete or share that file. onCreate sets videoFile once, and the menu handlers
 * in showMenu read it later. Deleting is the only change this screen makes to storage.
 */
package com.norvira.savemysnapsplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;

/**
 * Plays the one saved video given as "url", looping, with a menu to delete or share it.
 */
public class VideoSavedActivity extends Activity {

    /**
     * Set in onCreate before the menu button is wired, so every menu action has a file to work on.
     */
    File videoFile;

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashManager.registerExceptions(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video);

        // A missing "url" extra throws here, because File rejects a null path.
        videoFile = new File(getIntent().getStringExtra("url"));

        VideoView videoView = (VideoView) findViewById(R.id.videoView);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(findViewById(R.id.controllerAnchor));
        videoView.setMediaController(controller);
        // Looping is set when the MediaPlayer is prepared, because the player is only available to
        // this listener then; without it playback stops at the end.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });
        // The video plays straight from its saved path; no copy is made.
        videoView.setVideoURI(Uri.fromFile(videoFile));
        videoView.requestFocus();
        videoView.start();

        ImageView menuButton = (ImageView) findViewById(R.id.menuButton);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });
    }

    /**
     * Builds a two-item list dialog; items is final so the click handler can compare the chosen
     * entry with the current labels.
     */
    public void showMenu() {

        final CharSequence[] items = {getString(R.string.delete), getString(R.string.share)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.choose_action);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Choices are matched by label text, not by index, so the two labels must differ;
                // reordering items needs no change here.
                if (items[item].equals(getString(R.string.delete))) {
                    // The result of delete is not checked, so the toast and finish happen even if
                    // the file remains.
                    videoFile.delete();
                    Toast.makeText(VideoSavedActivity.this, R.string.deleted_close_to_refresh, Toast.LENGTH_SHORT).show();
                    finish();
                } else if (items[item].equals(getString(R.string.share))) {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("video/mp4");
                    // The saved file is shared in place as a file Uri, unlike VideoSnapActivity,
                    // which first copies the cached snap to a name without .nomedia.
                    share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(videoFile));
                    startActivity(Intent.createChooser(share, getString(R.string.share_via)));
                }
            }
        });
        builder.create().show();
    }

}
