/*
 * Shows saved media full-screen in a ViewPager whose pages come from SwipeViewAdapter over the
 * paths in the "files" extra, starting at the page in the "position" extra. goLeft and goRight
 * move the pager one page from the current one.
 */
package com.norvira.savemysnapsplus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Window;
import android.view.WindowManager;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

/**
 * Pages through saved snaps. Extras: "files" (the paths), "position" (the first page shown) and,
 * when present, "showdisplaynames".
 */
public class PhotoSwipeActivity extends Activity {

    protected SessionApplication session;
    private ViewPager viewPager;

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
        session = (SessionApplication) getApplication();
        InterstitialManager.try_display(this, session);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_swipe);

        Intent intent = getIntent();
        ArrayList<String> files = intent.getStringArrayListExtra("files");
        // A missing extra gives an empty pager instead of a null list for the adapter.
        if (files == null) {
            files = new ArrayList<String>();
        }

        SwipeViewAdapter adapter = new SwipeViewAdapter(this, files, session);
        // Only the presence of the extra is checked and its value is never read, so even a false
        // value turns display names on.
        adapter.showDisplayNames(intent.hasExtra("showdisplaynames"));

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        // ViewPager clamps an out-of-range position, so the default 0 also works for an empty
        // list.
        viewPager.setCurrentItem(intent.getIntExtra("position", 0));
    }

    /**
     * Steps past either end are clamped by ViewPager, so goLeft on the first page and goRight on
     * the last leave the page unchanged.
     */
    public void goLeft() {
        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
    }

    public void goRight() {
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

}
