/*
 * Robolectric tests for the main pager, drawer and snaps list: friend accounts send snaps through
 * the client, then the tests log in, tap rows and menus, and check downloads on external storage,
 * row texts, viewers, toasts and started screens. Rows are found by turning adapter positions into
 * visible children, and each tap sleeps briefly because downloads run on pool threads; settle adds
 * a sleep before AppHost.settle for the same reason. Media is built here: jpeg makes an 8x8 image
 * and zip packs the fixed VIDEO bytes with an overlay image, as a video snap arrives.
 */
package com.norvira.savemysnapsplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.habosa.javasnap.Snap;
import com.habosa.javasnap.Snapchat;
import com.habosa.javasnap.server.SnapServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SnapsJobsTest {

    /**
     * Fixed bytes that saved and cached video files are compared against byte for byte.
     */
    private static final byte[] VIDEO = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
    /**
     * Created fresh before each test; sends snaps to alice and is refreshed to read back the flags
     * her actions set.
     */
    private Snapchat bob;

    @Before
    public void up() throws Exception {
        AppHost.up();
        bob = AppHost.friend("bob");
    }

    @Test
    public void pagesTitlesMenusAndBack() throws Exception {
        MainActivity main = AppHost.logIn(AppHost.launch());
        CustomViewPager pager = (CustomViewPager) main.findViewById(R.id.pager);
        int[] titles = {R.string.title_snaps, R.string.app_name, R.string.title_stories, R.string.title_friends, R.string.title_friends_added};
        int[] menuSizes = {2, 1, 2, 3, 3};
        // Titles and menu sizes are indexed by page and visited in a mixed order, so each check
        // follows a real page change.
        for (int page : new int[]{0, 2, 3, 4, 1}) {
            pager.setCurrentItem(page);
            settle();
            assertEquals(main.getString(titles[page]), main.getSupportActionBar().getTitle());
            assertEquals(menuSizes[page], main.menu.size());
        }
        // A recreated copy must get its fragments back from the pager rather than leave them
        // unattached.
        MainActivity turned = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().recreate().get();
        settle();
        assertTrue(turned.snapsFragment.isAdded() && turned.currentFragment.isAdded());   // the pages the pager restored
        // Back from any page but 1 returns to page 1 with the app title; back from page 1 finishes
        // the activity.
        pager.setCurrentItem(3);
        main.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(s(R.string.app_name), main.getSupportActionBar().getTitle());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void drawerItemsOpenTheirPagesAndScreens() throws Exception {
        MainActivity main = AppHost.logIn(AppHost.launch());
        int[] pages = {R.string.title_snaps, R.string.title_send_snaps, R.string.title_stories, R.string.title_friends, R.string.title_friends_added};
        // Each page entry selects its pager index, and by default the drawer has no Groups entry.
        for (int page : new int[]{4, 0, 2, 3, 1}) {
            AppHost.drawer(main, pages[page]);
            assertEquals(page, main.getCurrentPagerItem());
        }
        assertFalse(AppHost.drawerTitles(main).contains(s(R.string.groups)));
        AppHost.drawer(main, R.string.title_saved);
        // The saved and sent entries pass the folder path as the url extra; the saved one also
        // flags display names.
        Intent saved = shadowOf(main).getNextStartedActivity();
        assertEquals(ext("SaveMySnaps").getAbsolutePath(), saved.getStringExtra("url"));
        assertTrue(saved.hasExtra("showdisplaynames"));
        AppHost.drawer(main, R.string.title_sent);
        assertEquals(ext("SaveMySnaps/Sent").getAbsolutePath(), shadowOf(main).getNextStartedActivity().getStringExtra("url"));
        AppHost.drawer(main, R.string.title_news);
        assertStarted(NewsActivity.class, main);
        AppHost.drawer(main, R.string.title_settings);
        assertStarted(SettingsActivity.class, main);
    }

    @Test
    public void snapsListNewestFirstRefreshesOrSaysWhyNot() throws Exception {
        AppHost.friend("carol");
        MainActivity main = snapsPage();
        TextView nothing = (TextView) main.findViewById(R.id.nothingText);
        assertEquals(View.VISIBLE, nothing.getVisibility());
        assertEquals(s(R.string.no_snaps), nothing.getText().toString());

        // Bob sends to alice, then alice sends to carol, so after a pull refresh carol's sent snap
        // is on top with its age and bob's unopened snap asks for a tap to load.
        send(bob, "alice", jpeg(), false);
        send(Snapchat.login("alice", "alicepw"), "carol", jpeg(), false);
        pull(main.snapsFragment.pullToRefreshView);
        settle();
        assertEquals(View.INVISIBLE, nothing.getVisibility());
        assertEquals(Arrays.asList("carol", "bob"), names(main));
        assertWhen(main, 0);
        assertEquals(s(R.string.action_taptoload), time(row(main, 1)));

        // The newer video from bob goes on top of both.
        send(bob, "alice", zip(), true);
        refresh(main);
        assertEquals(Arrays.asList("bob", "carol", "bob"), names(main));

        // With the server down a refresh toasts an error; with alice's tokens revoked it asks to
        // log in again, starts LoginActivity and finishes.
        SnapServer.setAvailable(false);
        refresh(main);
        toast(R.string.error_occurred_snapchat);
        SnapServer.setAvailable(true);
        SnapServer.revokeTokens("alice");
        refresh(main);
        toast(R.string.login_again);
        assertStarted(LoginActivity.class, main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void tapDownloadsUnviewedSnapsOrSaysItFailed() throws Exception {
        byte[] photo = jpeg();
        send(bob, "alice", jpeg(), false);
        send(bob, "alice", photo, false);
        send(bob, "alice", zip(), true);
        MainActivity main = snapsPage();
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("savesnapsload", true).commit();
        // Rows are newest first: 0 is the video, 1 the second photo, 2 the first photo.
        String video = snap(main, 0).getId(), image = snap(main, 1).getId();
        tap(row(main, 0));
        tap(row(main, 1));
        // Right after the tap, before settling, the row already shows the downloading text.
        assertEquals(s(R.string.action_downloading), time(row(main, 1)));
        settle();
        // Downloads go to Cache under .nomedia names, the video zip is split into the video and an
        // overlay file, and with savesnapsload on copies named bob_ plus the id are kept.
        assertArrayEquals(photo, bytes(ext("SaveMySnaps/Cache/" + image + ".jpg.nomedia")));
        assertArrayEquals(VIDEO, bytes(ext("SaveMySnaps/Cache/" + video + ".mp4.nomedia")));
        assertTrue(ext("SaveMySnaps/Cache/" + video + "_overlay.jpg.nomedia").length() > 0);
        assertArrayEquals(photo, bytes(ext("SaveMySnaps/bob_" + image + ".jpg")));
        assertArrayEquals(VIDEO, bytes(ext("SaveMySnaps/bob_" + video + ".mp4")));

        File cached = ext("SaveMySnaps/Cache/" + snap(main, 2).getId() + ".jpg.nomedia");
        // While the server is down the row shows the tap-again text and leaves no cache file; the
        // next tap downloads it.
        SnapServer.setAvailable(false);
        tap(row(main, 2));
        settle();
        assertEquals(s(R.string.action_failed_tapagain), time(row(main, 2)));
        assertFalse(cached.exists());
        SnapServer.setAvailable(true);
        tap(row(main, 2));
        settle();
        assertTrue(cached.length() > 0);
    }

    @Test
    public void severalDownloadsOnScrolledRowsUpdateTheirOwnRows() throws Exception {
        // Fifteen snaps overflow the list, so after scrolling the rows tapped are recycled views.
        for (int i = 0; i < 15; i++) {
            send(bob, "alice", jpeg(), false);
        }
        MainActivity main = snapsPage();
        ListView list = main.snapsFragment.pullToRefreshView.getRefreshableView();
        for (int i = 0; i < 20; i++) {   // a finger scrolls down: rows leaving the top come back at the bottom
            list.scrollListBy(100);
        }
        settle();
        assertEquals(11, list.getFirstVisiblePosition());
        // Each of rows 10 to 14 must end without its progress bar and with its own age, so a
        // finished download updates the row it started from.
        for (int i = 10; i < 15; i++) {
            tap(row(main, i));
        }
        settle();
        for (int i = 10; i < 15; i++) {
            assertFalse(progress(row(main, i)));
            assertWhen(main, i);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // as the README's start runs the app
    public void photoAndVideoSnapViewersAndTheirMenus() throws Exception {
        byte[] photo = jpeg();
        send(bob, "alice", photo, false);
        send(bob, "alice", zip(), true);
        MainActivity main = snapsPage();
        // showsnaptime makes the viewer toast the snap's seconds, 7 as send passes; snapsviewed
        // makes closing it mark the snap viewed for bob without a screenshot.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("showsnaptime", true).putBoolean("snapsviewed", true).commit();
        String id = snap(main, 1).getId(), videoId = snap(main, 0).getId();

        Activity viewer = open(main, 1, PhotoSnapActivity.class);
        assertEquals(s(R.string.view_time).replace("$1", "7"), ShadowToast.getTextOfLatestToast());
        assertNotNull(((ImageView) viewer.findViewById(R.id.imageView)).getDrawable());
        viewer.onBackPressed();
        settle();
        assertTrue(bob.refresh() && bob.getSnaps()[0].isViewed() && !bob.getSnaps()[0].isScreenshoted());

        // The fragment is shown in a separate viewer and must come back after recreation holding
        // the same snap, found by its tag.
        ActivityController<PhotoSnapActivity> turned = Robolectric.buildActivity(PhotoSnapActivity.class, viewer.getIntent()).setup();
        new PhotoSnapFragment(snap(main, 1)).show(turned.get().getFragmentManager(), "snap");
        settle();
        turned.recreate();
        assertEquals(id, ((PhotoSnapFragment) turned.get().getFragmentManager().findFragmentByTag("snap")).snap.getId());

        viewer = open(main, 1, PhotoSnapActivity.class);
        // Marking a screenshot reaches the sender, save writes bob_ plus the id, share sends the
        // same bytes, and send-as-snap opens the editor on the cached file.
        menu(viewer, R.string.mark_screenshot);
        assertTrue(bob.refresh() && bob.getSnaps()[0].isScreenshoted());
        menu(viewer, R.string.save);
        assertArrayEquals(photo, bytes(ext("SaveMySnaps/bob_" + id + ".jpg")));
        toast(R.string.saved);
        menu(viewer, R.string.share);
        assertArrayEquals(photo, bytes(shared(viewer)));
        menu(viewer, R.string.send_as_snap);
        assertEquals(ext("SaveMySnaps/Cache/" + id + ".jpg.nomedia").getAbsolutePath(), shadowOf(viewer).peekNextStartedActivity().getStringExtra("url"));
        assertStarted(EditorActivity.class, viewer);

        // The video viewer starts playing the cached file and shows the 8x8 overlay; its menu
        // marks the snap replayed, saves it and opens the video editor.
        viewer = open(main, 0, VideoSnapActivity.class);
        ShadowVideoView video = shadowOf((VideoView) viewer.findViewById(R.id.videoView));
        assertTrue(video.getVideoURIString().endsWith(videoId + ".mp4.nomedia"));
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        Bitmap overlay = ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.overlayView)).getDrawable()).getBitmap();
        assertEquals("8x8", overlay.getWidth() + "x" + overlay.getHeight());
        menu(viewer, R.string.mark_replayed);
        assertTrue(bob.refresh() && bob.getSnaps()[1].isViewed());
        menu(viewer, R.string.save);
        assertArrayEquals(VIDEO, bytes(ext("SaveMySnaps/bob_" + videoId + ".mp4")));
        menu(viewer, R.string.send_as_snap);
        assertStarted(VideoEditorActivity.class, viewer);
    }

    @Test
    public void replyFromARowOrTheArrowSetsTheRecipient() throws Exception {
        AppHost.friend("carol");
        Snapchat aliceElsewhere = Snapchat.login("alice", "alicepw");
        send(bob, "alice", jpeg(), false);
        aliceElsewhere.refresh();
        // Marking bob's first snap viewed from the other session makes its row a reply row once
        // alice logs in here.
        aliceElsewhere.setSnapFlags(aliceElsewhere.getSnaps()[0], true, false, false);
        send(aliceElsewhere, "carol", jpeg(), false);
        send(bob, "alice", jpeg(), false);
        MainActivity main = AppHost.logIn(AppHost.launch());
        SessionApplication session = (SessionApplication) main.getApplication();
        String[] to = {null, "carol", "bob"};   // rows: bob's new snap, one sent to carol, bob's viewed one
        // Counting down sets bob first and carol last, leaving carol for the reply check; the
        // pager goes back to page 0 each pass because a reply tap moves it to page 1.
        for (int i = 2; i > 0; i--) {
            main.setCurrentPagerItem(0);
            tap(row(main, i));
            assertEquals(to[i], session.getRecipient());
            assertEquals(s(R.string.recipient_set).replace("$1", to[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(1, main.getCurrentPagerItem());
        }

        main.setCurrentPagerItem(0);
        Activity viewer = open(main, 0, PhotoSnapActivity.class);
        viewer.findViewById(R.id.replyButton).performClick();   // the first time it explains itself
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("carol", session.getRecipient());
        // The second press sets bob, the sender of the viewed snap, starts MainActivity, finishes
        // the viewer and marks that snap viewed for bob.
        viewer.findViewById(R.id.replyButton).performClick();
        settle();
        assertEquals("bob", session.getRecipient());
        assertStarted(MainActivity.class, viewer);
        assertTrue(viewer.isFinishing());
        assertTrue(bob.refresh() && bob.getSnaps()[1].isViewed());
    }

    // ---- helpers ----

    private static void send(Snapchat from, String to, byte[] media, boolean video) throws Exception {
        // The temp file's suffix matches the kind, the snap lasts 7 seconds, and the short sleep
        // keeps successive sends apart in time so their order in the list is fixed.
        File file = File.createTempFile("snap", video ? ".zip" : ".jpg");
        Files.write(file.toPath(), media);
        assertTrue(from.sendSnap(file, Arrays.asList(to), video, false, 7, false));
        Thread.sleep(5);
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each call builds a new byte array, so tests compare content, never identity.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A video snap as the service sends it: the video and its overlay zipped together. */
    private static byte[] zip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // The two entries become the video and _overlay cache files checked in the download test.
        zip.putNextEntry(new ZipEntry("media~Snapchat-1"));
        zip.write(VIDEO);
        zip.putNextEntry(new ZipEntry("overlay~Snapchat-1"));
        zip.write(jpeg());
        zip.close();
        return bytes.toByteArray();
    }

    private static File ext(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    private static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    private static void settle() throws Exception {
        Thread.sleep(50);   // a task's thread may not have begun: AppHost.settle would not wait for it
        AppHost.settle();
    }

    private static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void toast(int text) {
        // Only the latest toast counts, so an earlier toast cannot satisfy this.
        assertEquals(s(text), ShadowToast.getTextOfLatestToast());
    }

    private static void assertStarted(Class<?> screen, Activity from) {
        // Consumes the next started activity, so two checks in a row look at two successive
        // starts.
        assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    private static File shared(Activity viewer) {
        // The share intent comes wrapped in a chooser; the path of its stream uri is read back as
        // a file.
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    /** Taps the row (after a download if needed) and opens the viewer it starts. */
    private static Activity open(MainActivity main, int i, Class<? extends Activity> viewer) throws Exception {
        // snapCached decides whether a first tap must download; the wait gives up after 50 settles
        // of at least 50 ms each.
        if (!main.snapsFragment.snapsAdapter.snapCached(snap(main, i))) {
            tap(row(main, i));
            for (int wait = 0; wait < 50 && !main.snapsFragment.snapsAdapter.snapCached(snap(main, i)); wait++) {
                settle(); // the download runs on a pool thread
            }
            settle(); // and its result reaches the row on the main thread
        }
        tap(row(main, i));
        // The second tap only records the viewer's start, so the viewer is built from that intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(viewer.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(viewer, intent).setup().get();
        settle();
        return activity;
    }

    private static void menu(Activity viewer, int action) throws Exception {
        // Clicks the menu item whose text equals the action's string; when none matches, nothing
        // is clicked and only the settle runs.
        viewer.findViewById(R.id.menuButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            if (s(action).equals(dialog.getListView().getItemAtPosition(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
            }
        }
        settle();
    }

    private static Snap snap(MainActivity main, int position) {
        // Reads the adapter's list, so positions are adapter positions whatever the scroll.
        return main.snapsFragment.snapsAdapter.list.get(position);
    }

    private static View row(MainActivity main, int position) {
        ListView list = main.snapsFragment.pullToRefreshView.getRefreshableView();
        // Adds header views and subtracts the first visible position; with one header and row 11
        // first, position 12 is child 2, and rows off screen give null.
        return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    private static void tap(View row) throws Exception {
        row.findViewById(R.id.item).performClick();
        // Gives a started download thread time to begin before a caller settles.
        Thread.sleep(50);
    }

    private static boolean progress(View row) {
        return row.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE;
    }

    private static MainActivity snapsPage() throws Exception {
        MainActivity main = AppHost.logIn(AppHost.launch());
        main.setCurrentPagerItem(0);
        return main;
    }

    private static void refresh(MainActivity main) throws Exception {
        AppHost.menuItem(main, R.id.action_refresh);
        settle();
    }

    /** The row tells how long ago the snap was sent (the clock may have just turned a second). */
    private static void assertWhen(MainActivity main, int i) {
        // Both ago and ago minus 1000 ms are formatted with TimeAgo, and the row text must equal
        // one of them.
        long ago = System.currentTimeMillis() - snap(main, i).getLastInteractionTime();
        assertTrue(Arrays.asList(TimeAgo.toDuration(ago - 1000, main), TimeAgo.toDuration(ago, main)).contains(time(row(main, i))));
    }

    private static String time(View row) {
        return ((TextView) row.findViewById(R.id.timeText)).getText().toString();
    }

    private static List<String> names(MainActivity main) {
        List<String> names = new ArrayList<String>();
        // Counts over the adapter but reads row views, so every row must be on screen.
        for (int i = 0; i < main.snapsFragment.snapsAdapter.getCount(); i++) {
            names.add(((TextView) row(main, i).findViewById(R.id.UsernameText)).getText().toString());
        }
        return names;
    }

    /** A finger pulling the list down from its top and letting go. */
    private static void pull(View view) {
        // All events share one down time; y runs from 20 to 420 in steps of 20, the first being
        // DOWN, the last UP and the 19 between MOVE, each at x 100 and at the down time plus y.
        long t = SystemClock.uptimeMillis();
        for (int y = 20; y <= 420; y += 20) {
            int action = y == 20 ? MotionEvent.ACTION_DOWN : y < 420 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, action, 100, y, 0));
        }
    }
}
