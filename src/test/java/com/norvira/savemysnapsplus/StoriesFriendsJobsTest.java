package com.norvira.savemysnapsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.habosa.javasnap.Friend;
import com.habosa.javasnap.Snapchat;
import com.habosa.javasnap.server.SnapServer;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 16-22: stories (chronological and grouped, delete) and friends (list, pick, edit, add, added). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class StoriesFriendsJobsTest {

    /**
     * The logged-in account's own client, set by friends(); tests use it to post, add friends and
     * set display names on the server, as another device would.
     */
    private Snapchat me;

    @Test
    public void storiesShowOwnFirstThenNewestEmptyNoticeRefreshAndTapOpensTheMedia() throws Exception {
        Snapchat[] bobCarol = friends("bob", "carol");
        Snapchat bob = bobCarol[0], carol = bobCarol[1];
        MainActivity main = AppHost.logIn(AppHost.launch());
        // Page 2 is the stories page; with nothing posted yet, the no-stories notice is visible.
        View page = page(main, 2);
        TextView nothing = (TextView) page.findViewById(R.id.nothingText);
        assertEquals(main.getString(R.string.no_stories), nothing.getText().toString());
        assertEquals(View.VISIBLE, nothing.getVisibility());

        post(me, "mine");
        post(bob, "bob old");
        post(carol, "carol");
        post(bob, "bob new");
        // The stories were posted after launch, so the list shows them only after a refresh.
        AppHost.menuItem(main, R.id.action_refresh);
        // The own story comes first, then friends' stories newest first: posting bob old, carol,
        // bob new gives bob new, carol, bob old.
        assertEquals(Arrays.asList("alice", "bob", "carol", "bob"), rows(page));
        assertEquals(View.INVISIBLE, nothing.getVisibility());

        // Row 1 is bob new; the url extra names a file holding the posted bytes, which tells which
        // story was opened.
        row(page, 1).findViewById(R.id.item).performClick();
        AppHost.settle();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PhotoSavedActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("bob new", new String(Files.readAllBytes(new File(open.getStringExtra("url")).toPath()), "UTF-8"));
    }

    @Test
    public void groupedStoriesHaveAHeaderPerFriendAndSharedOnesOnlyWithTheirSetting() throws Exception {
        Snapchat[] bobCarol = friends("bob", "carol");
        Snapchat bob = bobCarol[0], carol = bobCarol[1];
        // With chronologicalstories off, stories are grouped under a header per friend, titled by
        // display name.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("chronologicalstories", false).commit();
        // news is a shared account; its stories stay hidden until showsharedstories is set, though
        // its header already appears in the first expected list.
        SnapServer.registerShared("news", "newspw");
        me.addFriend("news");
        me.setFriendDisplay("bob", "Bobby");
        post(me, "mine");
        post(carol, "carol");
        post(bob, "bob 1");
        post(bob, "bob 2");
        post(Snapchat.login("news", "newspw"), "news");
        MainActivity main = AppHost.logIn(AppHost.launch());
        View page = page(main, 2);
        // The own story stays first, with no header; the groups come in reverse order of each
        // friend's last post (news, bob 2, carol), and both of bob's stories read Bobby.
        assertEquals(Arrays.asList("alice", "# news", "# Bobby", "Bobby", "Bobby", "# carol", "carol"), rows(page));

        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("showsharedstories", true).commit();
        AppHost.menuItem(main, R.id.action_refresh);
        assertEquals(Arrays.asList("alice", "# news", "news", "# Bobby", "Bobby", "Bobby", "# carol", "carol"), rows(page));

        // Row 0 is the own story; confirming the delete dialog removes it and leaves the groups
        // unchanged.
        row(page, 0).findViewById(R.id.deleteButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_confirm).performClick();
        AppHost.settle();
        assertEquals(Arrays.asList("# news", "news", "# Bobby", "Bobby", "Bobby", "# carol", "carol"), rows(page));
    }

    @Test
    public void deletingOwnStoryRemovesItOrShowsTheErrorDialog() throws Exception {
        Snapchat bob = friends("bob")[0];
        post(me, "mine");
        post(bob, "bob");
        MainActivity main = AppHost.logIn(AppHost.launch());
        View page = page(main, 2);
        assertEquals(Arrays.asList("alice", "bob"), rows(page));
        // Only the own story has a delete button; on a friend's row it is gone.
        assertEquals(View.GONE, row(page, 1).findViewById(R.id.deleteButton).getVisibility());

        // With the server down, the delete fails: the error dialog shows, and after it is
        // dismissed both rows remain.
        SnapServer.setAvailable(false);
        deleteFirstRow(page);
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.title_error_occured), title(error));
        error.findViewById(R.id.dialog_custom_confirm).performClick();
        assertEquals(Arrays.asList("alice", "bob"), rows(page));

        SnapServer.setAvailable(true);
        deleteFirstRow(page);
        assertEquals(main.getString(R.string.story_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("bob"), rows(page));
        // A fresh login confirms the story is gone on the server too.
        assertEquals(0, Snapchat.login(AppHost.USERNAME, AppHost.PASSWORD).getMyStories().length);
    }

    @Test
    public void friendsPageListsBestsRecentsThenAllByDisplayNameAndTapPicksTheRecipient() throws Exception {
        Snapchat bob = friends("bob", "carol", "dave")[0];
        // Display names Zed (bob), Adam (carol) and adam (dave) test the sort: the all-friends
        // section reads Adam, adam, Zed, so case is ignored.
        me.setFriendDisplay("bob", "Zed");
        me.setFriendDisplay("dave", "adam");
        me.setFriendDisplay("carol", "Adam");
        // bob snaps alice and alice snaps carol, so both become best friends, and carol, whom
        // alice sent to, is the only recent one.
        bob.sendSnap(media("hi"), new ArrayList<String>(Arrays.asList("alice")), false, false, 5, false);
        me.sendSnap(media("yo"), new ArrayList<String>(Arrays.asList("carol")), false, false, 5, false);
        MainActivity main = AppHost.logIn(AppHost.launch());
        View page = page(main, 3);
        assertEquals(Arrays.asList("# " + main.getString(R.string.best_friends), "Adam", "Zed",
                "# " + main.getString(R.string.recent_friends), "Adam",
                "# " + main.getString(R.string.title_friends), "Adam", "adam", "Zed"), rows(page));

        // Counting headers, row 7 is dave: 0 header, 1-2 bests, 3 header, 4 recent, 5 header, 6
        // Adam, 7 adam. Tapping it sets him as recipient, toasts his display name in place of $1
        // and moves the pager to item 1.
        row(page, 7).performClick();
        AppHost.settle();
        assertEquals("dave", ((SessionApplication) main.getApplication()).getRecipient());
        assertEquals(main.getString(R.string.recipient_set).replace("$1", "adam"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, main.getCurrentPagerItem());
    }

    @Test
    public void editingAFriendShowsTheirBestsAndScoreAndSavesTheDisplayName() throws Exception {
        Snapchat bob = friends("bob", "carol")[0];
        bob.sendSnap(media("hi"), new ArrayList<String>(Arrays.asList("alice")), false, false, 5, false);
        bob.sendSnap(media("hi"), new ArrayList<String>(Arrays.asList("carol")), false, false, 5, false);
        MainActivity main = AppHost.logIn(AppHost.launch());
        View page = page(main, 3);
        // A long click on row 5 (carol) opens the edit dialog and picks no recipient.
        assertTrue(row(page, 5).performLongClick());
        AppHost.settle();
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.usernameText).getRootView();
        assertEquals("carol", ((TextView) dialog.findViewById(R.id.usernameText)).getText().toString());
        assertEquals(null, ((SessionApplication) main.getApplication()).getRecipient());
        // Saving while the server is down shows the error dialog; availability is restored before
        // the next step.
        SnapServer.setAvailable(false);
        dialog.findViewById(R.id.rightButton).performClick();
        AppHost.settle();
        assertEquals(main.getString(R.string.title_error_occured), title(ShadowDialog.getLatestDialog()));
        SnapServer.setAvailable(true);

        // Row 4 is bob; his edit button opens the same dialog, which lists his best friends and a
        // score of 2, following the two snaps he sent.
        row(page, 4).findViewById(R.id.editButton).performClick();
        AppHost.settle();
        dialog = ShadowDialog.getLatestDialog().findViewById(R.id.usernameText).getRootView();
        ListView bests = (ListView) dialog.findViewById(R.id.listView);
        assertEquals(Arrays.asList("carol", "alice"), Arrays.asList(bests.getAdapter().getItem(0), bests.getAdapter().getItem(1)));
        assertEquals(main.getString(R.string.score) + ": 2", ((TextView) dialog.findViewById(R.id.scoreText)).getText().toString());
        ((EditText) dialog.findViewById(R.id.displayText)).setText("Bobby");
        // Saving the new display name stores it on the server, and the list shows it.
        dialog.findViewById(R.id.rightButton).performClick();
        AppHost.settle();
        assertEquals(main.getString(R.string.friend_saved), ShadowToast.getTextOfLatestToast());
        assertEquals("Bobby", Snapchat.login(AppHost.USERNAME, AppHost.PASSWORD).getFriends()[0].getDisplayName());
        assertTrue(rows(page).contains("Bobby"));
    }

    @Test
    public void addingAFriendByNameNeedsANameAndAddsOnTheServer() throws Exception {
        // With no names given, this only brings the host up and sets me, so alice starts with no
        // friends.
        friends();
        // erin exists on the server but is not yet alice's friend.
        AppHost.friend("erin");
        MainActivity main = AppHost.logIn(AppHost.launch());
        View page = page(main, 3);
        // An empty name never reaches the server; a toast asks for one.
        addFriend(main, "");
        assertEquals(main.getString(R.string.friend_username_required), ShadowToast.getTextOfLatestToast());

        // An unknown account fails on the server and shows the error dialog.
        addFriend(main, "nobody");
        assertEquals(main.getString(R.string.title_error_occured), title(ShadowDialog.getLatestDialog()));

        addFriend(main, "erin");
        assertEquals(main.getString(R.string.friend_added), ShadowToast.getTextOfLatestToast());
        assertEquals("erin", Snapchat.login(AppHost.USERNAME, AppHost.PASSWORD).getFriends()[0].getUsername());
        assertTrue(rows(page).contains("erin"));
    }

    @Test
    public void friendsAddedPageListsRequestsAndAddsThemBack() throws Exception {
        // carol and alice added each other, while bob only added alice, so only bob shows as a
        // request.
        friends("carol")[0].addFriend("alice");
        AppHost.friend("bob").addFriend("alice");
        MainActivity main = AppHost.logIn(AppHost.launch());
        View page = page(main, 4);
        assertEquals(Arrays.asList("# " + main.getString(R.string.title_friends_added), "bob"), rows(page));

        // Adding bob back shows a toast, leaves only the section header, and puts him after carol
        // on the server.
        row(page, 1).findViewById(R.id.addButton).performClick();
        AppHost.settle();
        assertEquals(main.getString(R.string.friend_added), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("# " + main.getString(R.string.title_friends_added)), rows(page));
        List<String> names = new ArrayList<String>();
        for (Friend f : Snapchat.login(AppHost.USERNAME, AppHost.PASSWORD).getFriends()) {
            names.add(f.getUsername());
        }
        assertEquals(Arrays.asList("carol", "bob"), names);
    }

    // ---- helpers ----

    /** Stand-ins up; the user (through its own client, as on another device) has added these accounts. */
    private Snapchat[] friends(String... names) throws Exception {
        AppHost.up();
        me = Snapchat.login(AppHost.USERNAME, AppHost.PASSWORD);
        Snapchat[] clients = new Snapchat[names.length];
        for (int i = 0; i < names.length; i++) {
            // Each account is created with its own client, then added from alice's side only.
            clients[i] = AppHost.friend(names[i]);
            me.addFriend(names[i]);
        }
        return clients;
    }

    private static void post(Snapchat who, String text) throws Exception {
        // The 5 ms pause gives consecutive stories distinct send times, so the newest-first orders
        // asserted above do not tie.
        Thread.sleep(5);
        assertTrue(who.sendStory(media(text), false, 5, "", false));
    }

    private static File media(String text) throws Exception {
        // The content is the text's bytes, not a real image; tests read it back to tell stories
        // apart.
        File f = File.createTempFile("media", ".jpg");
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }

    private static View page(MainActivity main, int n) throws Exception {
        main.setCurrentPagerItem(n);
        AppHost.settle();
        // 2 is the stories fragment, 3 friends, and any other value friends added; settle first so
        // the pager has built the page's view.
        return (n == 2 ? main.storiesFragment : n == 3 ? main.friendsFragment : main.friendsAddedFragment).getView();
    }

    private static ListView list(View page) {
        return ((PullToRefreshListView) page.findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
    }

    /** The rows the list shows: the first text of each, headers marked "# ". */
    private static List<String> rows(View page) {
        ListView list = list(page);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; ; i++) {
            View row = row(page, i);
            if (row == null) {
                return rows;
            }
            String text = AppHost.texts(row).get(0);
            // Section headers are the rows whose id is R.id.title.
            rows.add(row.getId() == R.id.title ? "# " + text : text);
        }
    }

    private static View row(View page, int i) {
        ListView list = list(page);
        // Maps adapter index i to a child view by skipping the header views and subtracting the
        // first visible position. For example, with 1 header and first visible 0, i 2 gives child
        // 3; with count 5 and no footers, i 4 reaches 5 and gives null. getChildAt reaches only
        // laid-out rows, and the tall w400dp-h1200dp screen leaves room for them.
        int child = list.getHeaderViewsCount() + i - list.getFirstVisiblePosition();
        return list.getHeaderViewsCount() + i >= list.getCount() - list.getFooterViewsCount() ? null : list.getChildAt(child);
    }

    private static void deleteFirstRow(View page) throws Exception {
        // In these tests row 0 is the own story; the delete asks for confirmation first.
        row(page, 0).findViewById(R.id.deleteButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_confirm).performClick();
        AppHost.settle();
    }

    private static void addFriend(MainActivity main, String name) throws Exception {
        // The add menu item opens a dialog whose content field takes the username.
        AppHost.menuItem(main, R.id.action_add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_custom_content)).setText(name);
        dialog.findViewById(R.id.dialog_custom_confirm).performClick();
        AppHost.settle();
    }

    private static String title(Dialog dialog) {
        // Tests use this to recognise the error dialog by its title text.
        return ((TextView) dialog.findViewById(R.id.dialog_custom_title)).getText().toString();
    }
}
