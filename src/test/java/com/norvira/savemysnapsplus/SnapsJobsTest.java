package com.norvira.savemysnapsplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.habosa.javasnap.Snap;
import com.habosa.javasnap.Snapchat;
import com.habosa.javasnap.server.SnapServer;
import com.norvira.AndroidLNavigationDrawer.NavigationItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SnapsJobsTest {

    @Test
    public void pagesSwitchTitleAndMenuAndBackReturnsToTheCamera() throws Exception {
        AppHost.up();
        MainActivity main = AppHost.logIn(AppHost.launch());
        CustomViewPager pager = (CustomViewPager) main.findViewById(R.id.pager);
        int[] titles = {R.string.title_snaps, R.string.app_name, R.string.title_stories, R.string.title_friends, R.string.title_friends_added};
        int[] menuSizes = {2, 1, 2, 3, 3};
        for (int page : new int[]{0, 2, 3, 4, 1}) {
            pager.setCurrentItem(page);
            AppHost.settle();
            assertEquals(main.getString(titles[page]), main.getSupportActionBar().getTitle());
            assertEquals(menuSizes[page], main.menu.size());
            assertNotNull(main.menu.findItem(R.id.more));
        }
        pager.setCurrentItem(3);
        main.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(main.getString(R.string.app_name), main.getSupportActionBar().getTitle());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void snapsListShowsReceivedAndSentNewestFirstAndRefreshFetchesNewOnes() throws Exception {
        AppHost.up();
        Snapchat bob = AppHost.friend("bob");
        AppHost.friend("carol");
        MainActivity main = AppHost.logIn(AppHost.launch());
        main.setCurrentPagerItem(0);
        TextView nothing = (TextView) main.findViewById(R.id.nothingText);
        assertEquals(View.VISIBLE, nothing.getVisibility());
        assertEquals(main.getString(R.string.no_snaps), nothing.getText().toString());

        send(bob, "alice", jpeg(), false);
        send(Snapchat.login("alice", "alicepw"), "carol", jpeg(), false);
        pull(main.snapsFragment.pullToRefreshView);
        AppHost.settle();
        assertEquals(View.INVISIBLE, nothing.getVisibility());
        assertEquals(Arrays.asList("carol", "bob"), names(main));
        long ago = System.currentTimeMillis() - snap(main, 0).getLastInteractionTime();
        assertTrue(Arrays.asList(TimeAgo.toDuration(ago - 1000, main), TimeAgo.toDuration(ago, main)).contains(time(row(main, 0))));
        assertEquals(main.getString(R.string.action_taptoload), time(row(main, 1)));

        send(bob, "alice", zip(), true);
        main.onOptionsItemSelected(main.menu.findItem(R.id.action_refresh));
        AppHost.settle();
        assertEquals(Arrays.asList("bob", "carol", "bob"), names(main));
        assertTrue(main.snapsFragment.snapsAdapter.list.get(0).isVideo());
    }

    @Test
    public void aRefreshTheServiceRefusesSaysSoAndARevokedSessionLogsOut() throws Exception {
        AppHost.up();
        MainActivity main = AppHost.logIn(AppHost.launch());
        main.setCurrentPagerItem(0);
        SnapServer.setAvailable(false);
        main.onOptionsItemSelected(main.menu.findItem(R.id.action_refresh));
        AppHost.settle();
        assertEquals(main.getString(R.string.error_occurred_snapchat), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        SnapServer.setAvailable(true);
        SnapServer.revokeTokens("alice");
        main.onOptionsItemSelected(main.menu.findItem(R.id.action_refresh));
        AppHost.settle();
        assertEquals(main.getString(R.string.login_again), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }


    @Test
    public void drawerItemsOpenTheirPagesScreensAndDialogsAndNoGroupsWithoutTheAddOn() throws Exception {
        AppHost.up();
        MainActivity main = AppHost.logIn(AppHost.launch());
        CustomViewPager pager = (CustomViewPager) main.findViewById(R.id.pager);
        String ext = Environment.getExternalStorageDirectory().getAbsolutePath();
        int[] pages = {R.string.title_snaps, R.string.title_send_snaps, R.string.title_stories, R.string.title_friends, R.string.title_friends_added};
        for (int page : new int[]{4, 0, 2, 3, 1}) {
            drawer(main, pages[page]);
            assertEquals(page, pager.getCurrentItem());
        }
        assertEquals(-1, drawerPosition(main, R.string.groups));
        drawer(main, R.string.title_saved);
        Intent saved = shadowOf(main).getNextStartedActivity();
        assertEquals(GalleryGridActivity.class.getName(), saved.getComponent().getClassName());
        assertEquals(new File(ext, "SaveMySnaps").getAbsolutePath(), saved.getStringExtra("url"));
        assertTrue(saved.hasExtra("showdisplaynames"));
        drawer(main, R.string.title_sent);
        assertEquals(new File(ext, "SaveMySnaps/Sent").getAbsolutePath(), shadowOf(main).getNextStartedActivity().getStringExtra("url"));
        drawer(main, R.string.title_news);
        assertEquals(NewsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        for (int dialog : new int[]{R.string.preference_links_follow_me, R.string.preference_links_follow_savemysnaps, R.string.title_about, R.string.title_statistics}) {
            drawer(main, dialog);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().dismiss();
        }
        drawer(main, R.string.title_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        drawer(main, R.string.action_logout);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("autologin", true));
    }

    @Test
    public void tappingUnviewedSnapsDownloadsThemIntoTheCacheAndSavesThemWhenAsked() throws Exception {
        AppHost.up();
        Snapchat bob = AppHost.friend("bob");
        byte[] photo = jpeg();
        send(bob, "alice", photo, false);
        send(bob, "alice", zip(), true);
        MainActivity main = AppHost.logIn(AppHost.launch());
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("savesnapsload", true).commit();
        main.setCurrentPagerItem(0);
        Snap video = snap(main, 0), image = snap(main, 1);

        tap(row(main, 0));
        tap(row(main, 1));
        assertEquals(main.getString(R.string.action_downloading), time(row(main, 0)));
        assertEquals(main.getString(R.string.action_downloading), time(row(main, 1)));
        AppHost.settle();
        File cache = new File(Environment.getExternalStorageDirectory(), "SaveMySnaps/Cache");
        assertArrayEquals(photo, Files.readAllBytes(new File(cache, image.getId() + ".jpg.nomedia").toPath()));
        assertArrayEquals(VIDEO, Files.readAllBytes(new File(cache, video.getId() + ".mp4.nomedia").toPath()));
        assertTrue(new File(cache, video.getId() + "_overlay.jpg.nomedia").length() > 0);
        File saved = new File(Environment.getExternalStorageDirectory(), "SaveMySnaps");
        assertArrayEquals(photo, Files.readAllBytes(new File(saved, "bob_" + image.getId() + ".jpg").toPath()));
        assertArrayEquals(VIDEO, Files.readAllBytes(new File(saved, "bob_" + video.getId() + ".mp4").toPath()));
        for (int i = 0; i < 2; i++) {
            assertFalse(progress(row(main, i)));
            assertFalse(main.getString(R.string.action_downloading).equals(time(row(main, i))));
        }
    }

    @Test
    public void aFailedDownloadSaysSoAndATapTriesAgain() throws Exception {
        AppHost.up();
        Snapchat bob = AppHost.friend("bob");
        send(bob, "alice", jpeg(), false);
        MainActivity main = AppHost.logIn(AppHost.launch());
        main.setCurrentPagerItem(0);
        File cached = new File(Environment.getExternalStorageDirectory(), "SaveMySnaps/Cache/" + snap(main, 0).getId() + ".jpg.nomedia");
        SnapServer.setAvailable(false);
        tap(row(main, 0));
        AppHost.settle();
        assertEquals(main.getString(R.string.action_failed_tapagain), time(row(main, 0)));
        assertFalse(cached.exists());
        SnapServer.setAvailable(true);
        tap(row(main, 0));
        AppHost.settle();
        assertTrue(cached.length() > 0);
        assertFalse(progress(row(main, 0)));
    }

    @Test
    public void aDownloadStartedOnAScrolledDownRowUpdatesThatRow() throws Exception {
        AppHost.up();
        Snapchat bob = AppHost.friend("bob");
        for (int i = 0; i < 15; i++) {
            send(bob, "alice", jpeg(), false);
        }
        MainActivity main = AppHost.logIn(AppHost.launch());
        main.setCurrentPagerItem(0);
        ListView list = main.snapsFragment.pullToRefreshView.getRefreshableView();
        list.setSelection(15);
        AppHost.settle();
        View last = row(main, 14);
        tap(last);
        AppHost.settle();
        assertFalse(progress(last));
        assertFalse(main.getString(R.string.action_downloading).equals(time(last)));
    }

    // ---- helpers ----

    private static void send(Snapchat from, String to, byte[] media, boolean video) throws Exception {
        File file = File.createTempFile("snap", video ? ".zip" : ".jpg");
        Files.write(file.toPath(), media);
        assertTrue(from.sendSnap(file, Arrays.asList(to), video, false, 7, false));
        Thread.sleep(5);
    }

    private static byte[] jpeg() {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static final byte[] VIDEO = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};

    /** A video snap as the service sends it: the video and its overlay zipped together. */
    private static byte[] zip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("media~Snapchat-1"));
        zip.write(VIDEO);
        zip.putNextEntry(new ZipEntry("overlay~Snapchat-1"));
        zip.write(jpeg());
        zip.close();
        return bytes.toByteArray();
    }


    private static int drawerPosition(MainActivity main, int title) {
        ListView items = (ListView) main.findViewById(R.id.navigation_list_view);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((NavigationItem) items.getAdapter().getItem(i)).getTitle().equals(main.getString(title))) {
                return i;
            }
        }
        return -1;
    }

    /** Opens the drawer from the action bar and taps the item with this title. */
    private static void drawer(MainActivity main, int title) throws Exception {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        main.onOptionsItemSelected(main.menu.findItem(R.id.more));
        frames(main);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        ListView items = (ListView) main.findViewById(R.id.navigation_list_view);
        int position = drawerPosition(main, title);
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        AppHost.settle();
        frames(main);
        assertFalse(drawer.isDrawerVisible(Gravity.LEFT));
    }

    /** The drawer slides as the screen is drawn, frame by frame. */
    private static void frames(MainActivity main) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 20; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            main.getWindow().getDecorView().draw(canvas);
        }
    }

    private static Snap snap(MainActivity main, int position) {
        return main.snapsFragment.snapsAdapter.list.get(position);
    }

    /** Taps a row and waits for what it started (a download task's thread may not have begun yet). */
    private static void tap(View row) throws Exception {
        row.findViewById(R.id.item).performClick();
        Thread.sleep(50);
    }

    private static boolean progress(View row) {
        return row.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE;
    }

    private static View row(MainActivity main, int position) {
        ListView list = main.snapsFragment.pullToRefreshView.getRefreshableView();
        return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    private static List<String> names(MainActivity main) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < main.snapsFragment.snapsAdapter.getCount(); i++) {
            names.add(((TextView) row(main, i).findViewById(R.id.UsernameText)).getText().toString());
        }
        return names;
    }

    private static String time(View row) {
        return ((TextView) row.findViewById(R.id.timeText)).getText().toString();
    }

    /** A finger pulling the list down from its top and letting go. */
    private static void pull(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 400; y += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 420, MotionEvent.ACTION_UP, 100, 400, 0));
    }
}
