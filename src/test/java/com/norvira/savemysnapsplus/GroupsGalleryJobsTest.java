package com.norvira.savemysnapsplus;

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
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.android.vending.billing.BillingStandIn;
import com.habosa.javasnap.Snapchat;
import com.norvira.AndroidLNavigationDrawer.NavigationListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupsGalleryJobsTest {

    @Test
    public void groupsAddOnBoughtOpensGroupsWhereGroupsAreCreatedRenamedDeletedAndKept() throws Exception {
        AppHost.up();
        MainActivity main = AppHost.logIn(AppHost.launch());
        assertFalse(drawerTitles(main).contains(main.getString(R.string.groups)));

        GroupsActivity groups = buyGroupsAndOpen(main);
        assertEquals(View.VISIBLE, groups.findViewById(R.id.nothingText).getVisibility());
        createGroup(groups, "");
        assertEquals(0, list(groups).getCount());
        createGroup(groups, "work");
        createGroup(groups, "family");
        assertEquals(View.INVISIBLE, groups.findViewById(R.id.nothingText).getVisibility());

        // rename "work" through a long press on its row
        row(list(groups), "work").findViewById(R.id.item_layout).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        type("office");
        // delete "family" through its edit button, after the confirmation naming it
        row(list(groups), "family").findViewById(R.id.editButton).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertTrue(AppHost.texts(AppHost.screen(groups)).contains(
                groups.getString(R.string.delete_message).replace("$1", "family")));
        confirm();

        GroupsActivity again = (GroupsActivity) drawer(main, R.string.groups);
        assertEquals(1, list(again).getCount());
        assertEquals("office", ((SnapGroupModel) list(again).getAdapter().getItem(0)).getName());

        menu(again, R.id.action_delete_groups);
        confirm();
        assertEquals(0, list(again).getCount());
        assertEquals(View.VISIBLE, again.findViewById(R.id.nothingText).getVisibility());
    }

    @Test
    public void aGroupsMembersAreAddedThroughTheChooserAndDeletedBySelectionOrAll() throws Exception {
        MainActivity main = logInWithFriends("bob", "carol");
        GroupsActivity groups = buyGroupsAndOpen(main);
        createGroup(groups, "team");
        row(list(groups), "team").findViewById(R.id.item_layout).performClick();
        GroupActivity group = (GroupActivity) next(groups);
        assertEquals("team", group.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, group.findViewById(R.id.nothingText).getVisibility());

        FriendChooserActivity chooser = openChooser(group);
        rows(list(chooser), "carol").get(0).performClick();
        rows(list(chooser), "bob").get(0).performClick();
        returnChosen(group, chooser);
        assertEquals(2, list(group).getCount());
        assertEquals(View.INVISIBLE, group.findViewById(R.id.nothingText).getVisibility());

        row(list(group), "bob").findViewById(R.id.item_layout).performClick();
        assertEquals("1 selected", ((TextView) group.findViewById(R.id.infoText)).getText().toString());
        group.findViewById(R.id.deleteButton).performClick();
        confirm();
        assertEquals(1, list(group).getCount());
        assertEquals("carol", ((SnapGroupUsernameModel) list(group).getAdapter().getItem(0)).getUsername());
        assertEquals(null, group.findViewById(R.id.infoBar));

        menu(group, R.id.action_delete_friends);
        confirm();
        assertEquals(0, list(group).getCount());
        assertEquals(View.VISIBLE, group.findViewById(R.id.nothingText).getVisibility());
    }

    @Test
    public void theChooserReturnsEachTickedFriendOnceAndDropsUntickedOnes() throws Exception {
        MainActivity main = logInWithFriends("bob", "carol", "dave");
        GroupsActivity groups = buyGroupsAndOpen(main);
        createGroup(groups, "team");
        row(list(groups), "team").findViewById(R.id.item_layout).performClick();
        GroupActivity group = (GroupActivity) next(groups);

        FriendChooserActivity chooser = openChooser(group);
        List<View> bobRows = rows(list(chooser), "bob");
        assertEquals(3, bobRows.size()); // a best friend, a recent friend and a friend
        for (View bob : bobRows) {
            bob.performClick();
        }
        rows(list(chooser), "dave").get(0).performClick();
        rows(list(chooser), "carol").get(0).performClick();
        rows(list(chooser), "dave").get(0).performClick();
        assertTrue(menu(chooser, R.id.action_add));
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(Arrays.asList("bob", "carol"), shadowOf(chooser).getResultIntent().getSerializableExtra("data"));
    }

    // ---- helpers: the user's hands ----

    /** alice has added these accounts as friends through the client, and has sent the first one a snap. */
    private static MainActivity logInWithFriends(String... names) throws Exception {
        AppHost.up();
        for (String name : names) {
            AppHost.friend(name);
        }
        Snapchat alice = Snapchat.login(AppHost.USERNAME, AppHost.PASSWORD);
        for (String name : names) {
            alice.addFriend(name);
        }
        File photo = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "snap.jpg"), Color.RED);
        alice.sendSnap(photo, Arrays.asList(names[0]), false, false, 3, false);
        return AppHost.logIn(AppHost.launch());
    }

    private static FriendChooserActivity openChooser(GroupActivity group) throws Exception {
        menu(group, R.id.action_add_friends);
        ShadowActivity.IntentForResult request = shadowOf(group).peekNextStartedActivityForResult();
        assertEquals(1000, request.requestCode);
        return (FriendChooserActivity) next(group);
    }

    private static void returnChosen(GroupActivity group, FriendChooserActivity chooser) throws Exception {
        menu(chooser, R.id.action_add);
        shadowOf(group).receiveResult(new Intent(group, FriendChooserActivity.class),
                shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        AppHost.settle();
    }

    private static File jpeg(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    private static GroupsActivity buyGroupsAndOpen(MainActivity main) throws Exception {
        BillingStandIn.setOwned(Helper.groupsSKU);
        SettingsActivity settings = (SettingsActivity) drawer(main, R.string.title_settings);
        ListView prefs = settings.getListView();
        for (int i = 0; i < prefs.getAdapter().getCount(); i++) {
            Object item = prefs.getAdapter().getItem(i);
            if (item instanceof Preference && "preference_addons_groups".equals(((Preference) item).getKey())) {
                prefs.performItemClick(null, i, i);
            }
        }
        AppHost.settle();
        return (GroupsActivity) drawer(main, R.string.groups);
    }

    private static void createGroup(GroupsActivity groups, String name) throws Exception {
        menu(groups, R.id.action_create_group);
        type(name);
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.listview);
    }

    /** The row that the list shows with this text. */
    private static View row(ListView list, String text) {
        return rows(list, text).get(0);
    }

    private static List<View> rows(ListView list, String text) {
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
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_custom_content)).setText(text);
        confirm();
    }

    private static void confirm() throws Exception {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_confirm).performClick();
        AppHost.settle();
    }

    private static boolean menu(Activity activity, int id) throws Exception {
        MenuBuilder menu = new MenuBuilder(activity);
        ((ActionBarSherlock.OnCreatePanelMenuListener) activity).onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        boolean handled = ((ActionBarSherlock.OnMenuItemSelectedListener) activity)
                .onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        AppHost.settle();
        return handled;
    }

    private static List<String> drawerTitles(MainActivity main) throws Exception {
        menu(main, R.id.more);
        ListView nav = (ListView) main.findViewById(R.id.navigation_list_view);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < nav.getAdapter().getCount(); i++) {
            titles.addAll(AppHost.texts(nav.getAdapter().getView(i, null, nav)));
        }
        return titles;
    }

    /** Opens the drawer, taps the item with this title and opens the screen it starts. */
    private static Activity drawer(MainActivity main, int title) throws Exception {
        menu(main, R.id.more);
        NavigationListView nav = (NavigationListView) main.findViewById(R.id.navigation_list_view);
        for (int i = 0; i < nav.getAdapter().getCount(); i++) {
            View row = nav.getAdapter().getView(i, null, nav);
            if (AppHost.texts(row).contains(main.getString(title))) {
                nav.performItemClick(row, i, i);
            }
        }
        return next(main);
    }

    private static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Activity started = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        AppHost.settle();
        return started;
    }
}
