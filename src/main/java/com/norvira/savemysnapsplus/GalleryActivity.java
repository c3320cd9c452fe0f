/*
 * Hosts a two-page ViewPager. Position 0 creates GallerySavedFragment, any other position creates
 * GallerySentFragment, and the page count is fixed at 2. closeGallery and the pager getter and
 * setter let other code close the screen or switch pages. Analytics tracking starts and stops with
 * onStart and onStop.
 */
package com.norvira.savemysnapsplus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Window;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * Two-page gallery: page 0 shows the saved snaps, page 1 the sent ones.
 */
public class GalleryActivity extends SherlockFragmentActivity {

    /**
     * Assigned in onCreate, so the pager methods below work only after that.
     */
    ViewPager mViewPager;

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
        // Must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_gallery);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Since getCount is 2, only positions 0 and 1 reach this method.
                if (position == 0) {
                    return new GallerySavedFragment();
                }
                return new GallerySentFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
    }

    public void closeGallery() {
        finish();
    }

    public void setCurrentPagerItem(int item) {
        mViewPager.setCurrentItem(item);
    }

    public int getCurrentPagerItem() {
        return mViewPager.getCurrentItem();
    }

}
