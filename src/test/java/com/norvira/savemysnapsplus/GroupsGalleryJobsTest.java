/*
 * Robolectric tests that drive the groups, friend-chooser and gallery screens the way a user
 * would, by tapping drawer entries, menu items, list rows and dialog items, then checking lists,
 * toasts, started intents and files on external storage. Each test begins with start() or
 * logInWithFriends(), and both call AppHost.up() before launching and logging in. media() writes
 * small JPEGs into SaveMySnaps folders with rising modification times, and that ordering is what
 * the gallery assertions on newest-first positions depend on. list, row, rows and cell build views
 * straight from the adapters, and type and createGroup fill the latest dialog's text field and
 * confirm it.
 */
package com.norvira.savemysnapsplus;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.habosa.javasnap.Snapchat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Robolectric simulates the Android framework, so dialogs, toasts and started intents are read
 * back through its shadows rather than from a device.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsGalleryJobsTest {

    @Test
    public void groupsAddOnBoughtOpensGroupsWhereGroupsAreCreatedRenamedDeletedAndKept() throws Exception {
        MainActivity main = start();
        // The groups entry is missing from the drawer until the add-on is bought in settings,
        // which buyGroupsAndOpen does next.
        assertFalse(AppHost.drawerTitles(main).contains(main.getString(R.string.groups)));

        GroupsActivity groups = buyGroupsAndOpen(main);
        assertEquals(View.VISIBLE, nothing(groups));
        // A group with an empty name is not created, so the list is still empty on the next line.
        createGroup(groups, "");
        assertEquals(0, list(groups).getCount());
        createGroup(groups, "work");
        createGroup(groups, "family");
        // Once rows exist the empty-state text is made INVISIBLE, not GONE, and the test checks
        // for that exact value.
        assertEquals(View.INVISIBLE, nothing(groups));

        // rename "work" by a long press; delete "family" by its edit button, after a confirmation naming it
        row(list(groups), "work").findViewById(R.id.item_layout).performLongClick();
        // Item 0 of the long-press dialog is rename, and type() then enters the new name into the
        // follow-up dialog.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        type("office");
        row(list(groups), "family").findViewById(R.id.editButton).performClick();
        // Item 1 of the edit button's dialog is delete, which opens a confirmation whose text is
        // delete_message with "$1" replaced by the group's name.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertTrue(AppHost.texts(AppHost.screen(groups)).contains(
                groups.getString(R.string.delete_message).replace("$1", "family")));
        AppHost.confirm();

        // A fresh GroupsActivity from the drawer must show the rename and the delete, which proves
        // both were stored and not only shown in the first screen.
        AppHost.drawer(main, R.string.groups);
        GroupsActivity again = AppHost.next(main, GroupsActivity.class);
        assertEquals(1, list(again).getCount());
        assertEquals("office", ((SnapGroupModel) list(again).getAdapter().getItem(0)).getName());

        // The delete-all menu action asks for confirmation too, and afterwards the empty-state
        // text is VISIBLE again.
        AppHost.menuItem(again, R.id.action_delete_groups);
        AppHost.confirm();
        assertEquals(0, list(again).getCount());
        assertEquals(View.VISIBLE, nothing(again));
    }

    @Test
    public void aGroupsMembersAreAddedThroughTheChooserAndDeletedBySelectionOrAll() throws Exception {
        // openNewGroup creates a group named "team" and opens it, and the action bar title carries
        // that name.
        GroupActivity group = openNewGroup(logInWithFriends("bob", "carol"));
        assertEquals("team", group.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, nothing(group));

        AppHost.menuItem(group, R.id.action_add_friends);
        FriendChooserActivity chooser = AppHost.next(group, FriendChooserActivity.class);
        rows(list(chooser), "carol").get(0).performClick();
        rows(list(chooser), "bob").get(0).performClick();
        // The chooser's result has to be handed back to the group screen by hand, which
        // returnChosen does.
        returnChosen(group, chooser);
        assertEquals(2, list(group).getCount());

        // Tapping a member's row selects it rather than opening anything, and the info bar counts
        // the selection.
        row(list(group), "bob").findViewById(R.id.item_layout).performClick();
        assertEquals("1 selected", text(group.getWindow().getDecorView(), R.id.infoText));
        group.findViewById(R.id.deleteButton).performClick();
        AppHost.confirm();
        assertEquals(1, list(group).getCount());
        assertEquals("carol", ((SnapGroupUsernameModel) list(group).getAdapter().getItem(0)).getUsername());
        // After the selected member is deleted, the info bar is removed from the view hierarchy,
        // so findViewById returns null rather than a hidden view.
        assertEquals(null, group.findViewById(R.id.infoBar));

        AppHost.menuItem(group, R.id.action_delete_friends);
        AppHost.confirm();
        assertEquals(0, list(group).getCount());
        assertEquals(View.VISIBLE, nothing(group));
    }

    @Test
    public void theChooserReturnsEachTickedFriendOnceAndDropsUntickedOnes() throws Exception {
        GroupActivity group = openNewGroup(logInWithFriends("bob", "carol", "dave"));
        AppHost.menuItem(group, R.id.action_add_friends);
        FriendChooserActivity chooser = AppHost.next(group, FriendChooserActivity.class);
        List<View> bobRows = rows(list(chooser), "bob");
        // logInWithFriends sent a snap to the first name, which is why bob turns up in more than
        // one section.
        assertEquals(3, bobRows.size()); // a best friend, a recent friend and a friend
        // All three bob rows are ticked, but the result must still hold bob only once.
        for (View bob : bobRows) {
            bob.performClick();
        }
        // Dave is ticked and then ticked again, which unticks him, so he must be missing from the
        // result.
        rows(list(chooser), "dave").get(0).performClick();
        rows(list(chooser), "carol").get(0).performClick();
        rows(list(chooser), "dave").get(0).performClick();
        AppHost.menuItem(chooser, R.id.action_add);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // The chosen usernames come back as a serializable list under the "data" extra of the
        // result intent.
        assertEquals(Arrays.asList("bob", "carol"), shadowOf(chooser).getResultIntent().getSerializableExtra("data"));
    }

    @Test
    public void savedGalleryShowsNoMediaWhenEmptyThenPhotosAndVideosNewestFirst() throws Exception {
        MainActivity main = start();
        AppHost.drawer(main, R.string.title_saved);
        AppHost.next(main, GalleryGridActivity.class);
        // With no saved files, opening the gallery only shows the no_media toast.
        assertEquals(main.getString(R.string.no_media), ShadowToast.getTextOfLatestToast());

        // notes.txt is not a photo or video, so only three of the four files become cells. Files
        // are newer in argument order, so carol_3.jpg comes first.
        File saved = media("", "bob_1.jpg", "bob_2.mp4", "carol_3.jpg", "notes.txt");
        AppHost.drawer(main, R.string.title_saved);
        GalleryGridActivity gallery = AppHost.next(main, GalleryGridActivity.class);
        GridView grid = (GridView) gallery.findViewById(R.id.grid_view);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(new File(saved, "carol_3.jpg").getPath(), grid.getAdapter().getItem(0));
        // A video's thumbnail is written to Thumbnails/<name>.thumb, and by the time the gallery
        // is up it must be non-empty and no longer open for writing.
        File thumb = new File(saved, "Thumbnails/bob_2.mp4.thumb");
        assertTrue(thumb.length() > 0 && !writing(thumb));

        // Newest-first order is carol_3, bob_2, bob_1. Cell 1 is therefore the video, which opens
        // VideoSavedActivity with its path in "url".
        cell(grid, 1).performClick();
        assertEquals(new File(saved, "bob_2.mp4").getPath(), AppHost.next(gallery, VideoSavedActivity.class).getIntent().getStringExtra("url"));
        // Cell 2 is bob_1.jpg, which opens the swipe viewer at position 2 with display names
        // turned on for the saved folder.
        cell(grid, 2).performClick();
        Intent swipe = shadowOf(gallery).getNextStartedActivity();
        assertEquals(PhotoSwipeActivity.class.getName(), swipe.getComponent().getClassName());
        assertEquals(2, swipe.getIntExtra("position", -1));
        assertTrue(swipe.getBooleanExtra("showdisplaynames", false));

        // The file is deleted after the grid was built. Tapping its cell then shows
        // gallery_not_found and starts no activity.
        new File(saved, "carol_3.jpg").delete();
        cell(grid, 0).performClick();
        assertEquals(main.getString(R.string.gallery_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(gallery).getNextStartedActivity());

        // The thumbnail's modification time is set to 0. If reopening the gallery rewrote the
        // file, that time would change.
        thumb.setLastModified(0); // a thumbnail made once is kept
        AppHost.drawer(main, R.string.title_saved);
        AppHost.next(main, GalleryGridActivity.class);
        assertEquals(0, thumb.lastModified());
    }

    @Test
    public void sentGalleryShowsTheSentFolderWithoutNames() throws Exception {
        MainActivity main = start();
        AppHost.drawer(main, R.string.title_sent);
        AppHost.next(main, GalleryGridActivity.class);
        assertEquals(main.getString(R.string.no_media), ShadowToast.getTextOfLatestToast());

        // Only the Sent folder counts here. The bob_1.jpg in the root folder must not add a third
        // cell.
        File sent = media("Sent", "a.jpg", "b.mp4");
        media("", "bob_1.jpg");
        AppHost.drawer(main, R.string.title_sent);
        GalleryGridActivity gallery = AppHost.next(main, GalleryGridActivity.class);
        GridView grid = (GridView) gallery.findViewById(R.id.grid_view);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(new File(sent, "b.mp4").getPath(), grid.getAdapter().getItem(0));

        // Cell 1 is a.jpg, the older file. Its photo intent carries no showdisplaynames extra at
        // all.
        cell(grid, 1).performClick();
        assertFalse(shadowOf(gallery).getNextStartedActivity().hasExtra("showdisplaynames"));
    }

    @Test
    public void theSwipeViewerGoesLeftAndRightDeletesSharesAndSendsAsASnap() throws Exception {
        MainActivity main = start();
        // The gallery order is dave_3 (0), carol_2 (1), bob_1 (2), because the last-named file is
        // the newest.
        File saved = media("", "bob_1.jpg", "carol_2.jpg", "dave_3.jpg");
        AppHost.drawer(main, R.string.title_saved);
        GalleryGridActivity gallery = AppHost.next(main, GalleryGridActivity.class);
        cell((GridView) gallery.findViewById(R.id.grid_view), 1).performClick();
        PhotoSwipeActivity swipe = AppHost.next(gallery, PhotoSwipeActivity.class);
        ViewPager pager = (ViewPager) swipe.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("carol", text(page(pager), R.id.nameText));

        // The left arrow lowers the page index, from carol at 1 to dave at 0, and two right arrows
        // then reach bob at 2.
        arrow(pager, R.id.leftFrame);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("dave", text(page(pager), R.id.nameText));
        arrow(pager, R.id.rightFrame);
        arrow(pager, R.id.rightFrame);
        assertEquals(2, pager.getCurrentItem());

        // Menu item 1 is share. The started intent wraps an ACTION_SEND under EXTRA_INTENT, and
        // its stream is the shown file's URI.
        pageMenu(pager, 1);
        Intent share = shadowOf(swipe).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(new File(saved, "bob_1.jpg")), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Menu item 0 deletes the shown file from disk and shows a toast saying the screen must be
        // closed to refresh.
        pageMenu(pager, 0);
        assertFalse(new File(saved, "bob_1.jpg").exists());
        assertEquals(swipe.getString(R.string.deleted_close_to_refresh), ShadowToast.getTextOfLatestToast());

        // The left arrow from index 2 reaches carol after the delete, so the pages are expected to
        // stay as they were. Item 2 then opens the editor with carol's path and finishes the
        // viewer.
        arrow(pager, R.id.leftFrame);
        pageMenu(pager, 2);
        Intent editor = shadowOf(swipe).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(new File(saved, "carol_2.jpg").getPath(), editor.getStringExtra("url"));
        assertTrue(swipe.isFinishing());
    }

    @Test
    public void theTwoTabGalleryShowsSavedAndSentAndOpensTheViewers() throws Exception {
        start();
        File saved = media("", "bob_1.jpg", "bob_2.mp4");
        // GalleryActivity is built directly, not from the drawer, after start() has logged in.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        AppHost.settle();
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.pager);
        View savedPage = pager.getChildAt(0), sentPage = pager.getChildAt(1);
        // The saved page has files, so its empty text is GONE, while the empty sent page shows
        // gallery_no_sent_snaps.
        assertEquals(View.GONE, savedPage.findViewById(R.id.textView).getVisibility());
        assertTrue(AppHost.texts(sentPage).contains(gallery.getString(R.string.gallery_no_sent_snaps)));

        GridView grid = (GridView) savedPage.findViewById(R.id.gridView);
        assertEquals(2, grid.getAdapter().getCount());
        // The clicks go to the inner image view. Cell 0 is the newer bob_2.mp4 and opens the video
        // viewer.
        cell(grid, 0).findViewById(R.id.image).performClick();
        assertEquals(new File(saved, "bob_2.mp4").getPath(), AppHost.next(gallery, VideoSavedActivity.class).getIntent().getStringExtra("url"));
        cell(grid, 1).findViewById(R.id.image).performClick();
        // PhotoSavedActivity passes on a "files" list that holds only the photo, so the video in
        // the same folder is left out.
        Intent swipe = shadowOf(AppHost.next(gallery, PhotoSavedActivity.class)).getNextStartedActivity();
        assertEquals(Arrays.asList(new File(saved, "bob_1.jpg").getPath()), swipe.getStringArrayListExtra("files"));

        // The saved page's arrow button switches the pager to the sent page, and the sent page's
        // exit button finishes the gallery.
        savedPage.findViewById(R.id.arrowButton).performClick();
        assertEquals(1, pager.getCurrentItem());
        sentPage.findViewById(R.id.exitButton).performClick();
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void theTwoTabGalleryLeftWhileItsThumbnailsAreMadeStillFillsItsGrids() throws Exception {
        start();
        media("Sent", "a.jpg");
        CountDownLatch busy = new CountDownLatch(1); // the thumbnails wait behind another task until the user has left
        // The serial executor runs one task at a time. This task blocks on the latch, so anything
        // queued behind it waits until countDown.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { busy.await(); } catch (InterruptedException e) { } });
        ActivityController<GalleryActivity> gallery = Robolectric.buildActivity(GalleryActivity.class).setup();
        // The pages are looked up before the activity is destroyed, so they can still be inspected
        // once the delayed work has run.
        ViewPager pager = (ViewPager) gallery.get().findViewById(R.id.pager);
        View savedPage = pager.getChildAt(0), sentPage = pager.getChildAt(1);
        // The whole lifecycle through destroy finishes before the blocked task is released, so the
        // grids are filled only after the user has left.
        gallery.pause().stop().destroy();
        busy.countDown();
        AppHost.settle();
        // The saved folder has no files, yet its grid must still have been given an adapter.
        assertTrue(((GridView) savedPage.findViewById(R.id.gridView)).getAdapter() != null);
        assertEquals(1, ((GridView) sentPage.findViewById(R.id.gridView)).getAdapter().getCount());
    }

    // ---- helpers: the user's hands ----

    private static MainActivity start() throws Exception {
        // AppHost.up() goes first, and logIn's result is the main screen returned to the test.
        AppHost.up();
        return AppHost.logIn(AppHost.launch());
    }

    /** Files in SaveMySnaps/folder, each newer than the one before; a video's frame is the device's decoder's. */
    private static File media(String folder, String... names) throws Exception {
        // An empty folder name gives the root SaveMySnaps directory itself.
        File dir = new File(Environment.getExternalStorageDirectory(), "SaveMySnaps/" + folder);
        // Times start 100 s in the past and rise by 1000 ms per file. With three names, the files
        // get now−99000, now−98000 and now−97000, so the last one named is the newest and all lie
        // in the past.
        long time = System.currentTimeMillis() - 100000;
        for (String name : names) {
            // Every name gets JPEG bytes, .mp4 and .txt included. Videos are told apart only by
            // the shadow metadata set below.
            String path = jpeg(new File(dir, name)).getPath();
            new File(path).setLastModified(time += 1000);
            if (name.endsWith(".mp4")) {
                // Robolectric's metadata retriever answers for this path with a 40×60 size, a
                // duration of 0 and a blank frame at time 0.
                ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_VIDEO_WIDTH, "40");
                ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_VIDEO_HEIGHT, "60");
                ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_DURATION, "0");
                ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888));
            }
        }
        return dir;
    }

    /** Whether the app still holds this file open for writing: its descriptor's access mode is 1 or 2. */
    private static boolean writing(File file) throws Exception {
        // Each entry in /proc/self/fd is a link to a file this process holds open, and the
        // matching /proc/self/fdinfo entry has an octal "flags:" line.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                String info = new String(Files.readAllBytes(new File("/proc/self/fdinfo", fd.getName()).toPath()));
                // Canonical paths resolve the fd link and the file the same way. The regex accepts
                // a flags value whose last octal digit is 1 or 2, which is the write-only or
                // read-write access mode.
                if (fd.getCanonicalPath().equals(file.getCanonicalPath()) && info.matches("(?s).*flags:\\s*\\d*[12]\\n.*")) {
                    return true;
                }
            } catch (IOException e) {
                // closed while looked at
            }
        }
        return false;
    }

    /** The grid's cell at this position, as the grid shows it. */
    private static View cell(GridView grid, int position) {
        // A fresh view is built from the adapter with no view to reuse, instead of reading the
        // grid's laid-out children. The click target is the inner imageView when the layout has
        // one, and the cell itself when it does not.
        View cell = grid.getAdapter().getView(position, null, grid);
        View image = cell.findViewById(R.id.imageView);
        return image != null ? image : cell;
    }

    /** The page that the pager shows. */
    private static View page(ViewPager pager) {
        // The shown page is the child whose left edge equals the pager's scroll offset. Mid-scroll
        // no child matches, and the AssertionError fails the test.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    /** Taps an arrow of the page shown and lets the pager scroll as the screen draws it. */
    private static void arrow(ViewPager pager, int arrow) throws Exception {
        page(pager).findViewById(arrow).performClick();
        // Idling the main looper for a second lets the scheduled scroll steps run. computeScroll
        // then moves the pager to the scroller's position, which a real draw would do.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pager.computeScroll();
        AppHost.settle();
    }

    /** The page's menu: delete, share, send as a snap. */
    private static void pageMenu(ViewPager pager, int item) throws Exception {
        page(pager).findViewById(R.id.menuButton).performClick();
        // Item indexes follow the order given above: 0 delete, 1 share, 2 send as a snap.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        AppHost.settle();
    }

    /** alice has added these accounts as friends through the client, and has sent the first one a snap. */
    private static MainActivity logInWithFriends(String... names) throws Exception {
        // Each account is made a friend on the AppHost side before the client library logs in as
        // alice to add them.
        AppHost.up();
        for (String name : names) {
            AppHost.friend(name);
        }
        Snapchat alice = Snapchat.login(AppHost.USERNAME, AppHost.PASSWORD);
        for (String name : names) {
            alice.addFriend(name);
        }
        // The snap goes only to names[0], which is why that friend shows in more than one chooser
        // section in the third test.
        alice.sendSnap(jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "snap.jpg")), Arrays.asList(names[0]), false, false, 3, false);
        return AppHost.logIn(AppHost.launch());
    }

    private static void returnChosen(GroupActivity group, FriendChooserActivity chooser) throws Exception {
        // Robolectric does not pass a finished activity's result back by itself. The chooser's
        // result code and intent are therefore fed to the group screen with receiveResult.
        AppHost.menuItem(chooser, R.id.action_add);
        shadowOf(group).receiveResult(new Intent(group, FriendChooserActivity.class),
                shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        AppHost.settle();
    }

    /**
     * Creates the parent folders, then writes a solid blue 40×60 JPEG at quality 90 and returns
     * the same File.
     */
    private static File jpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /**
     * Buying in settings is what adds the groups entry to the drawer that is tapped next.
     */
    private static GroupsActivity buyGroupsAndOpen(MainActivity main) throws Exception {
        AppHost.drawer(main, R.string.title_settings);
        AppHost.buyGroups(AppHost.next(main, SettingsActivity.class));
        AppHost.drawer(main, R.string.groups);
        return AppHost.next(main, GroupsActivity.class);
    }

    /**
     * Creates a group named "team" and opens it by tapping its row.
     */
    private static GroupActivity openNewGroup(MainActivity main) throws Exception {
        GroupsActivity groups = buyGroupsAndOpen(main);
        createGroup(groups, "team");
        row(list(groups), "team").findViewById(R.id.item_layout).performClick();
        return AppHost.next(groups, GroupActivity.class);
    }

    /**
     * The create menu action opens a name dialog, which type() fills and confirms.
     */
    private static void createGroup(GroupsActivity groups, String name) throws Exception {
        AppHost.menuItem(groups, R.id.action_create_group);
        type(name);
    }

    /**
     * VISIBLE means the list is empty, and INVISIBLE means it has rows.
     */
    private static int nothing(Activity activity) {
        return activity.findViewById(R.id.nothingText).getVisibility();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.listview);
    }

    /**
     * Takes the first matching row. rows() has already failed the test if there is none.
     */
    private static View row(ListView list, String text) {
        return rows(list, text).get(0);
    }

    private static List<View> rows(ListView list, String text) {
        // Each row is built fresh from the adapter and kept when one of its texts equals the given
        // text exactly. An empty result fails with "no row" plus the text.
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (AppHost.texts(row).contains(text)) {
                rows.add(row);
            }
        }
        assertFalse("no row " + text, rows.isEmpty());
        return rows;
    }

    private static void type(String text) throws Exception {
        // Fills the EditText of the most recent dialog and confirms it, so it must follow the
        // action that opened that dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_custom_content)).setText(text);
        AppHost.confirm();
    }
}
