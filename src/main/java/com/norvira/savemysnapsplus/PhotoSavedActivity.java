package com.norvira.savemysnapsplus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Shows the one saved photo given as "url" by handing it to PhotoSwipeActivity as a one-page list,
 * which has the menu for delete, share and send as snap.
 */
public class PhotoSavedActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayList<String> files = new ArrayList<String>();
        files.add(getIntent().getStringExtra("url"));

        Intent intent = new Intent(this, PhotoSwipeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("files", files);
        intent.putExtra("position", 0);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

}
