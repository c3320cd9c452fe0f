package com.norvira.savemysnapsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.android.vending.billing.BillingStandIn;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.habosa.javasnap.Snapchat;
import com.habosa.javasnap.server.SnapServer;
import com.norvira.AndroidLNavigationDrawer.NavigationItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import standin.webhost.WebHost;

/**
 * The host's part, as a phone gives it: the service's server with one registered account, the
 * store's billing service bound, the maker's web host on this machine, and the launcher.
 */
public class AppHost {

    public static final String USERNAME = "alice";
    public static final String PASSWORD = "alicepw";

    public static Application up() throws Exception {
        SnapServer.reset();
        GooglePlayServicesUtil.status = ConnectionResult.SUCCESS;
        SnapServer.register(USERNAME, PASSWORD);
        WebHost.start();
        BillingStandIn.setOwned();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BillingStandIn.ACTION).setPackage("com.android.vending"),
                new ComponentName(app, BillingStandIn.class), BillingStandIn.binder(app));
        return app;
    }

    /** Starts the activity that the manifest names for MAIN/LAUNCHER, as a launcher would. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        main.setClassName(app, launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        settle();
        return activity;
    }

    /** Agrees to the usage agreement if it shows, logs the registered account in, and opens the main screen. */
    public static MainActivity logIn(Activity login) throws Exception {
        Dialog agreement = ShadowDialog.getLatestDialog();
        if (agreement != null && agreement.isShowing()) {
            agreement.findViewById(R.id.dialog_custom_confirm).performClick();
        }
        ((EditText) login.findViewById(R.id.usernameText)).setText(USERNAME);
        ((EditText) login.findViewById(R.id.passwordText)).setText(PASSWORD);
        login.findViewById(R.id.loginButton).performClick();
        settle();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        settle();
        return main;
    }

    /** Buys the groups add-on from Settings as the user does; only the test's own call makes the store own it. */
    public static void buyGroups(SettingsActivity settings) throws Exception {
        BillingStandIn.setOwned(Helper.groupsSKU);
        tapSetting(settings, "preference_addons_groups");
        for (int i = 0; i < 50 && !settings.getString(R.string.groups_enabled).equals(ShadowToast.getTextOfLatestToast()); i++) {
            settle(); // the store's answer comes on a pool thread
        }
    }

    /** Taps the settings row of this key, as the user does on the list. */
    public static void tapSetting(SettingsActivity settings, String key) throws Exception {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no setting " + key);
    }

    /** Opens the drawer from the action bar as it slides open, and taps the row with this title; the drawer slides shut. */
    public static void drawer(MainActivity main, int title) throws Exception {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        menuItem(main, R.id.more);
        frames(main);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        ListView items = (ListView) main.findViewById(R.id.navigation_list_view);
        int i = titles(items).indexOf(main.getString(title));
        assertTrue("no drawer row " + main.getString(title), i >= 0);
        items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
        settle();
        frames(main);
        assertFalse(drawer.isDrawerVisible(Gravity.LEFT));
    }

    /** The drawer's rows, as the action bar's button rebuilds them when it opens the drawer. */
    public static List<String> drawerTitles(MainActivity main) throws Exception {
        menuItem(main, R.id.more);
        return titles((ListView) main.findViewById(R.id.navigation_list_view));
    }

    private static List<String> titles(ListView items) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((NavigationItem) items.getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    /** The drawer slides as the screen is drawn. */
    private static void frames(MainActivity main) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 20; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            main.getWindow().getDecorView().draw(canvas);
        }
    }

    /** Taps the options menu's item with this id: the main screen's menu as its pages fill it, or the screen's own. */
    public static void menuItem(Activity activity, int id) throws Exception {
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).onOptionsItemSelected(((MainActivity) activity).menu.findItem(id));
        } else {
            MenuBuilder menu = new MenuBuilder(activity);
            ((ActionBarSherlock.OnCreatePanelMenuListener) activity).onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
            ((ActionBarSherlock.OnMenuItemSelectedListener) activity).onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        }
        settle();
    }

    /** Taps the confirm button of the dialog on top. */
    public static void confirm() throws Exception {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_confirm).performClick();
        settle();
    }

    /** Opens the screen that this one started last, as the system does, and checks it is the one expected. */
    public static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T started = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return started;
    }

    /** Another account of the service, logged in through the client as its own app would. */
    public static Snapchat friend(String username) {
        SnapServer.register(username, username + "pw");
        return Snapchat.login(username, username + "pw");
    }

    /** Lets the main thread and the app's background tasks run until both are quiet. */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idle();
            // a task just handed to a waking worker is neither queued nor active yet: look again after a pause;
            // the serial executor still holds a task it has handed on until that task ends
            Thread.sleep(10);
            if (ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") == null
                    && pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet++;
            } else {
                quiet = 0;
            }
        }
    }

    /** The window on top: the latest dialog that shows, else the activity. */
    public static View screen(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    public static void savePng(View view, File file) throws Exception {
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getWidth(), view.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        view.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
