package com.norvira.savemysnapsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.android.vending.billing.BillingStandIn;
import com.norvira.AndroidLNavigationDrawer.NavigationListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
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

    // ---- helpers: the user's hands ----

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
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (AppHost.texts(row).contains(text)) {
                return row;
            }
        }
        throw new AssertionError("no row " + text);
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
