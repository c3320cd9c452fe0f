/*
 * Hosts a five-page pager (snaps, camera, stories, friends, added friends) and a left navigation
 * drawer, and swaps the action bar title and menu whenever the page changes. onCreate wires
 * everything: it registers a push-message receiver, sets up the ad and interstitial, recovers or
 * creates one fragment per page, and picks the start page: position 0 when the launch intent
 * carries a "notification" extra, otherwise position 1. The five fragment fields are shared by
 * onCreate and SectionsPagerAdapter. currentFragment tracks the shown page and receives action-bar
 * clicks other than the drawer button. activityVisible, set in onResume and cleared in onPause and
 * onDestroy, decides whether the receiver consumes incoming push messages.
 */
package com.norvira.savemysnapsplus;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.norvira.AndroidLDialog.BaseDialog;
import com.norvira.AndroidLDialog.CustomFollowDialog;
import com.norvira.AndroidLDialog.FollowItem;
import com.norvira.AndroidLNavigationDrawer.NavigationItem;
import com.norvira.AndroidLNavigationDrawer.NavigationListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends SherlockFragmentActivity {

    /**
     * Assigned in onCreate; setTitleString writes through it, so titles can only be set after that
     * point.
     */
    ActionBar actionBar;

    /**
     * The options menu passed to onCreateOptionsMenu. It stays null until then, so clearMenu and
     * the page listener check it before clearing or inflating.
     */
    Menu menu;
    MenuInflater menuInflater;

    SharedPreferences settings;

    CustomViewPager mViewPager;
    SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * One instance per pager position from 0 to 4. onCreate fills these from the fragment manager
     * or creates them, and SectionsPagerAdapter.getItem returns the same objects, so the activity
     * and the pager refer to the same fragment.
     */
    SnapsFragment snapsFragment;
    SherlockFragment cameraFragment;
    SherlockFragment storiesFragment;
    SherlockFragment friendsFragment;
    SherlockFragment friendsAddedFragment;

    /**
     * The fragment of the visible page. onOptionsItemSelected forwards menu clicks to it, and the
     * page listener and the end of onCreate keep it in step with the pager.
     */
    SherlockFragment currentFragment;

    /**
     * The launch intent, captured in onCreate. Its "notification" extra selects both the start
     * page and the first menu that is inflated.
     */
    Intent intent;

    AlertDialog alertDialog;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * True between onResume and onPause. While false, the receiver leaves push broadcasts alone so
     * they reach the other receivers.
     */
    private boolean activityVisible = true;

    protected SessionApplication session;

    /**
     * Registered in onCreate with a required sender permission, so only broadcasters holding that
     * permission can deliver to it. While the activity is visible it takes over push messages.
     */
    private final BroadcastReceiver snapReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            if(intent.getAction().equalsIgnoreCase("com.google.android.c2dm.intent.RECEIVE")) {

                if(activityVisible == true) {

                    // Stops this ordered broadcast from reaching receivers later in the order.
                    // This happens before the message type is checked, so messages of any type are
                    // consumed while the activity is visible, not just snaps.
                    abortBroadcast();
                    Bundle extras = intent.getExtras();
                    if (!extras.isEmpty()) {


                        Log.d("Snapchat Active GCM Bundle", extras.toString());
                        String type = extras.getString("type");

                        // Only a "snap" message posts a local notification and reloads the snaps
                        // page. Other types are consumed without any action.
                        if ("snap".equals(type)) {
                            String sender = extras.getString("sender");
                            // The "$1" placeholder in the localized string is replaced by the sender.
                            GcmIntentService.notification(getApplication(), getApplicationContext().getString(R.string.new_snap_from).replace("$1", sender), "SaveMySnaps", getApplicationContext().getString(R.string.new_snap_from).replace("$1", sender), true);
                            try{
                                // Failures are printed and ignored, so a refresh error cannot
                                // crash the receiver.
                                snapsFragment.refreshData(true);
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }

                    }
                }

            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        activityVisible = false;
        // Pairs with the registerReceiver call in onCreate; each created activity registers once
        // and unregisters once.
        unregisterReceiver(snapReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Analytics session tracking, started here and stopped in onStop so the two calls bracket
        // the time the activity is visible.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        activityVisible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        activityVisible = true;

        // Restores the inflater if it was lost, so the page listener can still inflate menus after
        // resuming.
        if(menuInflater == null){
            menuInflater = getSupportMenuInflater();
        }
    }

    @Override
    public void onBackPressed() {

        // The camera page (position 1) acts as home. Back on it closes the activity, and back on
        // any other page returns to it first.
        if(getCurrentPagerItem() == 1){
            finish();
        }else{
            setCurrentPagerItem(1);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        this.menu = menu;
        // The menu is kept so the page listener can later clear it and inflate another page's
        // menu.
        super.onCreateOptionsMenu(this.menu);
        menuInflater = getSupportMenuInflater();
        // Inflates the menu that matches the start page chosen in onCreate, since the page
        // listener does not fire for that first page.
        if(intent != null && intent.hasExtra("notification")){
            menuInflater.inflate(R.menu.fragment_snaps, this.menu);
        }else{
            menuInflater.inflate(R.menu.fragment_camera, this.menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The drawer button toggles the drawer. The drawer is rebuilt before it opens so that the
        // groups entry reflects the current setting.
        if(item.getItemId() == R.id.more) {
            if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            } else {
                initDrawer();
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        }else{
            try {
                // Any other item is handled by the visible page's fragment. Any exception thrown
                // here is printed and the click is reported as not handled.
                return this.currentFragment.onOptionsItemSelected(item);
            }catch(Exception e){
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object must be a SessionApplication; otherwise this cast fails at
        // launch.
        session = (SessionApplication)getApplication();
        setContentView(R.layout.activity_main);
        activityVisible = true;

        menuInflater = getSupportMenuInflater();
        intent = getIntent();

        CrashManager.registerExceptions(this);

        // The second argument is the permission a broadcaster must hold for its intent to reach
        // this receiver.
        registerReceiver(snapReceiver, new IntentFilter(
                "com.google.android.c2dm.intent.RECEIVE"),
                "com.google.android.c2dm.permission.SEND", null);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        settings = PreferenceManager.getDefaultSharedPreferences(this);

        // The drawer list is built once here, and again each time the drawer closes and before
        // each open, so it follows setting changes.
        initDrawer();
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View view, float v) {
            }

            @Override
            public void onDrawerOpened(View view) {
            }

            @Override
            public void onDrawerClosed(View view) {
                initDrawer();
            }

            @Override
            public void onDrawerStateChanged(int i) {
            }
        });



        try {
            // If ad setup throws, it is retried once after 5000 ms. The retry runs on the Timer's
            // own thread, not on the UI thread.
            functions.setupActivityAd(this, (LinearLayout)findViewById(R.id.adView));
        }catch(Exception e){
            e.printStackTrace();
            // Retry the ad setup once after a delay
            final Timer retryTimer = new Timer();
            retryTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        functions.setupActivityAd(MainActivity.this, (LinearLayout)findViewById(R.id.adView));
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    // The timer's thread ends after its one task.
                    retryTimer.cancel();
                }
            }, 5000);

        }


        actionBar = getSupportActionBar();


        // The "sent" extra shows an interstitial right after a send. Any other launch only
        // prepares one.
        if (intent.hasExtra("sent")) {
            Log.d("MainActivity", "Just finished sending a Snap");
            session.displayInterstitial(MainActivity.this);
        } else {
            session.setupInterstitial(this);
        }



        // Create the adapter that will return a fragment for each of the five sections
        // of the app.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (CustomViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // With five pages, a limit of 4 keeps every page's fragment alive whichever page is shown,
        // so none of them is torn down while swiping.
        mViewPager.setOffscreenPageLimit(4);
        // Selects the start page before the page listener is attached. The matching title and
        // currentFragment are therefore set by hand at the end of onCreate.
        if(intent != null && intent.hasExtra("notification")){
            mViewPager.setCurrentItem(0);
        }else{
            mViewPager.setCurrentItem(1);
        }

        // The pager adapter reuses these same instances. Whichever runs first, this block or
        // getItem, creates each one. The stories layout is chosen once, so a settings change takes
        // effect only in a new activity. After a recreation the pager reuses the fragments that
        // the fragment manager restored under its tags, without getItem, so those are taken first.
        FragmentManager fragmentManager = getSupportFragmentManager();
        // This matches the tag FragmentPagerAdapter gives its fragments: "android:switcher:", the
        // pager's view id, ":", then the item id, which by default is the position.
        String pagerTag = "android:switcher:" + R.id.pager + ":";
        snapsFragment = (SnapsFragment) fragmentManager.findFragmentByTag(pagerTag + 0);
        cameraFragment = (SherlockFragment) fragmentManager.findFragmentByTag(pagerTag + 1);
        storiesFragment = (SherlockFragment) fragmentManager.findFragmentByTag(pagerTag + 2);
        friendsFragment = (SherlockFragment) fragmentManager.findFragmentByTag(pagerTag + 3);
        friendsAddedFragment = (SherlockFragment) fragmentManager.findFragmentByTag(pagerTag + 4);
        if (snapsFragment == null) {
            snapsFragment = new SnapsFragment();
        }
        if (cameraFragment == null) {
            cameraFragment = new CameraFragment();
        }
        if (storiesFragment == null) {
            // A chronological list or a grouped list, chosen by the session setting.
            if (session.chronologicalStoriesEnabled()) {
                storiesFragment = new StoriesFragment();
            } else {
                storiesFragment = new StoriesGroupedFragment();
            }
        }
        if (friendsFragment == null) {
            friendsFragment = new FriendsFragment();
        }
        if (friendsAddedFragment == null) {
            friendsAddedFragment = new FriendsAddedFragment();
        }

        // For each of the five positions the listener sets the title, clears the menu before
        // inflating that page's menu so items do not pile up, and records the page's fragment as
        // currentFragment.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override

            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageSelected(int position) {
                if(position == 0){
                    setTitleString(getString(R.string.title_snaps));
                    clearMenu();
                    // Before onCreateOptionsMenu has run, the menu is null and inflating is
                    // skipped. onCreateOptionsMenu later inflates only the snaps or camera menu.
                    if(menuInflater != null && menu != null){
                        menuInflater.inflate(R.menu.fragment_snaps, menu);
                    }
                    currentFragment = snapsFragment;
                }else if(position == 1){
                    setTitleString(getString(R.string.app_name));
                    clearMenu();
                    if(menuInflater != null && menu != null){
                        menuInflater.inflate(R.menu.fragment_camera, menu);
                    }
                    currentFragment = cameraFragment;
                }else if(position == 2){
                    setTitleString(getString(R.string.title_stories));
                    clearMenu();
                    if(menuInflater != null && menu != null){
                        menuInflater.inflate(R.menu.fragment_stories, menu);
                    }
                    currentFragment = storiesFragment;
                }else if(position == 3){
                    setTitleString(getString(R.string.title_friends));
                    clearMenu();
                    if(menuInflater != null && menu != null){
                        menuInflater.inflate(R.menu.fragment_friends, menu);
                    }
                    currentFragment = friendsFragment;
                }else if(position == 4){
                    setTitleString(getString(R.string.title_friends_added));
                    clearMenu();
                    if(menuInflater != null && menu != null){
                        menuInflater.inflate(R.menu.fragment_friends_added, menu);
                    }
                    currentFragment = friendsAddedFragment;
                }

            }
        });

        // Mirrors the start-page choice made above, because setCurrentItem ran before the listener
        // existed and so did not trigger it.
        if(intent != null && intent.hasExtra("notification")){
            currentFragment = snapsFragment;
            setTitleString(getString(R.string.title_snaps));
        }else{
            currentFragment = cameraFragment;
            setTitleString(getString(R.string.app_name));
        }

        // Hides the home icon and logo, so the action bar shows only the title and menu items.
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);

    }

    /**
     * Empties the options menu if one exists. The page listener calls this before inflating a
     * page's menu.
     */
    public void clearMenu(){
        if(menu != null){
            menu.clear();
        }
    }

    public void setTitleString(String string){
        actionBar.setTitle(string);
    }

    /**
     * Lets fragments switch pages. Back handling uses this with position 1.
     */
    public void setCurrentPagerItem(int item){
        mViewPager.setCurrentItem(item);
    }

    public int getCurrentPagerItem(){
        return mViewPager.getCurrentItem();
    }

    /**
     * Forwards the flag to the pager's setPagingEnabled.
     */
    public void setPagerPagingEnabled(boolean b){
        mViewPager.setPagingEnabled(b);
    }

    /**
     * Rebuilds the navigation list from scratch. clearAll runs first, so repeated calls never
     * duplicate entries. The groups entry appears only when the session enables that feature.
     */
    private void initDrawer(){

        int previouslastnewscount = settings.getInt("lastnewscount", 0);

        NavigationListView navigationListView = (NavigationListView) findViewById(R.id.navigation_list_view);
        navigationListView.clearAll();
        navigationListView.addNavigationItem(getString(R.string.title_snaps), R.drawable.ic_snaps, false);
        navigationListView.addNavigationItem(getString(R.string.title_stories), R.drawable.ic_stories, false);
        navigationListView.addNavigationItem(getString(R.string.title_send_snaps), R.drawable.ic_send_snap, false);
        navigationListView.addNavigationItem(getString(R.string.title_friends), R.drawable.ic_friends, false);
        navigationListView.addNavigationItem(getString(R.string.title_friends_added), R.drawable.ic_friend_requests, false);
        if(session.groupsFeatureEnabled()) {
            navigationListView.addNavigationItem(getString(R.string.groups), R.drawable.ic_groups, false);
        }
        navigationListView.addNavigationItem(getString(R.string.title_saved), R.drawable.ic_folder, false);
        navigationListView.addNavigationItem(getString(R.string.title_sent), R.drawable.ic_folder, false);

        navigationListView.addNavigationItem(getString(R.string.title_news), R.drawable.ic_news, false);

        navigationListView.addNavigationItem(getString(R.string.preference_links_follow_me), R.drawable.ic_follow_me, false);
        navigationListView.addNavigationItem(getString(R.string.preference_links_follow_savemysnaps), R.drawable.ic_follow_me, false);
        navigationListView.addNavigationItem(getString(R.string.title_about), R.drawable.ic_about, false);
        navigationListView.addNavigationItem(getString(R.string.title_statistics), R.drawable.ic_about, false);
        navigationListView.addNavigationItem(getString(R.string.title_settings), R.drawable.ic_settings, false);

        navigationListView.addNavigationItem(getString(R.string.action_logout), R.drawable.ic_logout, false);

        // Clicks are matched by the label shown, not by position, because the optional groups
        // entry shifts the positions of every entry after it. The labels must all differ; if two
        // resolve to the same text, the first matching branch wins.
        navigationListView.setNavigationItemClickListener(new NavigationListView.NavigationItemClickListener() {
            @Override
            public void onNavigationItemSelected(String item, ArrayList<NavigationItem> items, int position) {

                mDrawerLayout.closeDrawer(Gravity.LEFT);

                // Drawer order differs from pager order. For example, "send snaps" is the third
                // entry but selects pager position 1, and stories selects 2. The false argument
                // jumps to the page without animation.
                if(item.equals(getString(R.string.title_snaps))){
                    mViewPager.setCurrentItem(0, false);
                }else if(item.equals(getString(R.string.title_stories))){
                    mViewPager.setCurrentItem(2, false);
                }else if(item.equals(getString(R.string.title_send_snaps))){
                    mViewPager.setCurrentItem(1, false);
                }else if(item.equals(getString(R.string.title_friends))){
                    mViewPager.setCurrentItem(3, false);
                }else if(item.equals(getString(R.string.title_friends_added))){
                    mViewPager.setCurrentItem(4, false);
                }else if(item.equals(getString(R.string.groups))){
                    Intent GroupsIntent = new Intent(MainActivity.this, GroupsActivity.class);
                    startActivity(GroupsIntent);
                }else if(item.equals(getString(R.string.title_saved))) {
                    // Opens the gallery on the SaveMySnaps folder in external storage. The
                    // display-names flag defaults to true and is only added to the intent when
                    // set.
                    boolean showdisplaynames = settings.getBoolean("showdisplaynames", true);
                    File snapsDirectory = new File(Environment.getExternalStorageDirectory().toString() + "/SaveMySnaps/");
                    Intent GalleryIntent = new Intent(MainActivity.this, GalleryGridActivity.class);
                    GalleryIntent.putExtra("url", snapsDirectory.getAbsolutePath());
                    if(showdisplaynames) {
                        GalleryIntent.putExtra("showdisplaynames", true);
                    }
                    startActivity(GalleryIntent);
                }else if(item.equals(getString(R.string.title_sent))){
                    // The same gallery on the Sent subfolder, without the display-names extra.
                    File sentDirectory = new File(Environment.getExternalStorageDirectory().toString() + "/SaveMySnaps/Sent");
                    Intent GallerySentIntent = new Intent(MainActivity.this, GalleryGridActivity.class);
                    GallerySentIntent.putExtra("url", sentDirectory.getAbsolutePath());
                    startActivity(GallerySentIntent);
                }else if(item.equals(getString(R.string.title_news))){
                    Intent NewsIntent = new Intent(MainActivity.this, NewsActivity.class);
                    startActivity(NewsIntent);
                }else if(item.equals(getString(R.string.title_settings))){
                    Intent SettingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
                    startActivity(SettingsIntent);
                }else if(item.equals(getString(R.string.title_about))) {
                    functions.showAbout(MainActivity.this);
                }else if(item.equals(getString(R.string.title_statistics))) {
                    functions.showStatistics(session, MainActivity.this);
                }else if(item.equals(getString(R.string.preference_links_follow_me))) {
                    // A centered dialog listing social profile links, closed with its single
                    // button. The null listener means the button does nothing beyond closing the
                    // dialog.
                    CustomFollowDialog.Builder builder = new CustomFollowDialog.Builder(MainActivity.this, R.string.preference_links_follow_me);
                    builder.titleAlignment(BaseDialog.Alignment.CENTER);
                    builder.addFollowItem(new FollowItem("Facebook", "http://www.facebook.com/example-developer", R.drawable.facebook_icon));
                    builder.addFollowItem(new FollowItem("Twitter", "http://www.twitter.com/example_dev", R.drawable.twitter_icon));
                    builder.addFollowItem(new FollowItem("Google+", "http://plus.google.com/+ExampleDeveloper/", R.drawable.googleplus_icon));
                    builder.addFollowItem(new FollowItem("Instagram", "http://instagram.com/example.developer/", R.drawable.instagram_icon));
                    builder.addFollowItem(new FollowItem("Tumblr", "https://www.tumblr.com/follow/example-blog", R.drawable.tumblr_icon));
                    builder.setPositiveButton(R.string.button_close, null);
                    CustomFollowDialog followDialog = builder.build();
                    followDialog.show();
                }else if(item.equals(getString(R.string.preference_links_follow_savemysnaps))) {
                    CustomFollowDialog.Builder builder = new CustomFollowDialog.Builder(MainActivity.this, R.string.preference_links_follow_savemysnaps);
                    builder.titleAlignment(BaseDialog.Alignment.CENTER);
                    builder.addFollowItem(new FollowItem("Facebook", "http://www.facebook.com/example-app", R.drawable.facebook_icon));
                    builder.addFollowItem(new FollowItem("Twitter", "http://www.twitter.com/example_dev", R.drawable.twitter_icon));
                    // This entry is given no link, only a label and an icon.
                    builder.addFollowItem(new FollowItem("SaveMySnaps", null, R.drawable.snapchat_icon));
                    builder.setPositiveButton(R.string.button_close, null);
                    CustomFollowDialog followDialog = builder.build();
                    followDialog.show();
                }else if(item.equals(getString(R.string.action_logout))) {
                    // Logging out blanks the stored username and password and turns off automatic
                    // login, each in its own commit. It then starts the login screen as a new task
                    // without animation and finishes this activity.
                    settings.edit().putString("username", "").commit();
                    settings.edit().putString("password", "").commit();
                    settings.edit().putBoolean("autologin", false).commit();
                    Intent LoginIntent = new Intent(MainActivity.this,  LoginActivity.class);
                    LoginIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    LoginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(LoginIntent);
                    finish();
                }

            }
        });

    }

    /**
     * Returns the activity's cached fragments, so the pager and the activity share one instance
     * per page.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            SherlockFragment fragment = null;

            if(position == 0){
                if(snapsFragment == null){
                    snapsFragment = new SnapsFragment();
                }
                fragment = snapsFragment;
            }else if(position == 1){
                if(cameraFragment == null){
                    cameraFragment = new CameraFragment();
                }
                fragment = cameraFragment;
            }else if(position == 2){
                if(storiesFragment == null){
                    if(session.chronologicalStoriesEnabled()){
                        storiesFragment = new StoriesFragment();
                    }else{
                        storiesFragment = new StoriesGroupedFragment();
                    }
                }
                fragment = storiesFragment;
            }else if(position == 3){
                if(friendsFragment == null){
                    friendsFragment = new FriendsFragment();
                }
                fragment = friendsFragment;
            }else if(position == 4){
                if(friendsAddedFragment == null){
                    friendsAddedFragment = new FriendsAddedFragment();
                }
                fragment = friendsAddedFragment;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // This count must match the five branches in getItem and in the page listener. The
            // offscreen limit of 4 in onCreate is this count minus one.
            return 5;
        }
    }


}
