/*
 * Robolectric tests that drive the logged-in app through its drawer and settings screen and check
 * what each setting or action leaves behind: stored preferences, files removed from external
 * storage, requests recorded by WebHost, toasts, started intents and posted notifications. Each
 * test starts from AppHost.up with the recorded posts cleared, logs in through AppHost, and opens
 * screens with AppHost.drawer followed by AppHost.next, which the helpers here wrap. The push
 * helper replays the newest server push for the user as an ordered RECEIVE broadcast and runs
 * GcmIntentService by hand, so notification tests read the result from the shadow
 * NotificationManager.
 */
package com.norvira.savemysnapsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.vending.billing.BillingStandIn;
import com.google.android.gms.ads.AdView;
import com.habosa.javasnap.Snapchat;
import com.habosa.javasnap.server.SnapServer;

import de.zalvovo.app.errorreporter.ExceptionReporter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.webhost.WebHost;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Set again by start before every test; main is only set once logIn or restart has run, so
     * settings() and galleryViews need one of those first.
     */
    private Application app;
    private SharedPreferences prefs;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        // Clearing the recorded posts lets tests compare WebHost.posts against exact lists that
        // hold only this test's requests.
        app = AppHost.up();
        WebHost.clearPosts();
        // The default preferences are where settings taps are read back, such as the ads and
        // groups flags.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void logIn() throws Exception {
        // Launches the app and goes through the login screen, keeping the MainActivity it reaches.
        main = AppHost.logIn(AppHost.launch());
    }

    /** Starts the app again from the launcher; it logs in by itself. */
    private void restart() throws Exception {
        // AppHost.next waits for the launched screen to start MainActivity; that new instance is
        // the one that reads settings changed before the restart.
        main = AppHost.next(AppHost.launch(), MainActivity.class);
    }

    private SettingsActivity settings() throws Exception {
        // Uses the drawer of the current main screen, so main must already be set.
        AppHost.drawer(main, R.string.title_settings);
        return AppHost.next(main, SettingsActivity.class);
    }

    /** Opens the saved snaps gallery this many times; it counts towards the interstitial. */
    private void galleryViews(int views) throws Exception {
        // Each pass goes through the drawer and waits for GalleryGridActivity; in the ads test the
        // ninth view keeps the interstitial and the tenth replaces it.
        for (int view = 0; view < views; view++) {
            AppHost.drawer(main, R.string.title_saved);
            AppHost.next(main, GalleryGridActivity.class);
        }
    }

    private static File file(String path, String text) throws Exception {
        // Writes the text as UTF-8 under external storage, creating parent folders first so nested
        // paths such as SaveMySnaps/Cache work; an existing file is overwritten.
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        java.nio.file.Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    /** A push as the push service delivers it: the RECEIVE broadcast with the message's fields. */
    private Notification push(Snapchat from) throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing earlier notifications means whatever is found under the service's id at the end
        // comes from this push alone.
        nm.cancelAll();
        // A real snap to the user makes the server record a push for it.
        assertTrue(from.sendSnap(file("photo.jpg", "jpeg"), Arrays.asList(AppHost.USERNAME), false, false, 5, false));
        List<Map<String, String>> pushes = SnapServer.pushes(AppHost.USERNAME);
        // The category is the app's package name, as the push receiver's filter expects.
        Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        // Only the newest push is replayed, each of its fields becoming a string extra of the
        // broadcast.
        for (Map.Entry<String, String> e : pushes.get(pushes.size() - 1).entrySet()) {
            receive.putExtra(e.getKey(), e.getValue());
        }
        // Sent ordered like a real push; settle lets the receiver run and start the service.
        app.sendOrderedBroadcast(receive, null);
        AppHost.settle();
        // Started services are taken in order and ones without a component are passed over until
        // the first explicit one, which must be GcmIntentService.
        Intent started = shadowOf(app).getNextStartedService();
        while (started.getComponent() == null) {
            started = shadowOf(app).getNextStartedService();   // the billing binding of the settings screen
        }
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // The shadow only records the started service, so it is built from the captured intent and
        // its work runs here on the test thread.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
        // Null when the service posted nothing, which is what the notifications-off check expects.
        return shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID);
    }

    /**
     * Covers in order: each checkbox storing its toggle, the restart toast, grouped stories after
     * restart, the cache, thumbnail, saved and sent cleanups, clearing the feed, and the link and
     * contact entries.
     */
    @Test
    public void settingsAreStoredAndTheirActionsRun() throws Exception {
        Snapchat alice = Snapchat.login(AppHost.USERNAME, AppHost.PASSWORD);
        AppHost.friend("bob");
        // Alice's snap to bob is the single feed item counted before the feed is cleared.
        assertTrue(alice.sendSnap(file("out.jpg", "jpeg"), Arrays.asList("bob"), false, false, 5, false));
        logIn();
        SettingsActivity settings = settings();
        ListAdapter adapter = settings.getListView().getAdapter();
        // Every checkbox row is tapped once; reading the key with the old state as default means a
        // tap that writes nothing fails, and the key is the failure message.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof CheckBoxPreference) {
                String key = ((CheckBoxPreference) adapter.getItem(i)).getKey();
                boolean before = ((CheckBoxPreference) adapter.getItem(i)).isChecked();
                AppHost.tapSetting(settings, key);
                assertEquals(key, !before, prefs.getBoolean(key, before));
            }
        }
        // A tap in the loop showed the please-restart toast and nothing later replaced it.
        assertEquals(settings.getString(R.string.please_restart), ShadowToast.getTextOfLatestToast());
        restart();
        // After the restart the toggled stories option shows on page 2 as the grouped fragment.
        main.setCurrentPagerItem(2);
        assertTrue(main.storiesFragment instanceof StoriesGroupedFragment);

        // Cache entries end in .nomedia and thumbnails in .thumb; the settings screen from before
        // the restart is still the one tapped.
        File cached = file("SaveMySnaps/Cache/a.jpg.nomedia", "x");
        File thumb = file("SaveMySnaps/Thumbnails/b.mp4.thumb", "x");
        AppHost.tapSetting(settings, "preference_extras_cache");
        AppHost.tapSetting(settings, "preference_extras_thumbnails");
        assertFalse(cached.exists() || thumb.exists());

        // Only bob_ snap files count as saved: notes.txt and the Sent folder must survive that
        // cleanup.
        File saved = file("SaveMySnaps/bob_1.jpg", "x"), savedVideo = file("SaveMySnaps/bob_2.mp4", "x");
        File other = file("SaveMySnaps/notes.txt", "x"), sent = file("SaveMySnaps/Sent/s.jpg", "x");
        AppHost.tapSetting(settings, "preference_extras_saved");
        // Cancelling the confirmation dialog must keep the files; only the second, confirmed tap
        // deletes them.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_cancel).performClick();
        AppHost.settle();
        assertTrue(saved.exists());
        AppHost.tapSetting(settings, "preference_extras_saved");
        AppHost.confirm();
        assertFalse(saved.exists() || savedVideo.exists());
        assertTrue(other.exists() && sent.exists());
        // The Sent folder has its own entry, which also needs confirming.
        AppHost.tapSetting(settings, "preference_extras_sent");
        AppHost.confirm();
        assertFalse(sent.exists());

        // A fresh login reads the server state directly: one snap before clearing, none after.
        assertEquals(1, Snapchat.login(AppHost.USERNAME, AppHost.PASSWORD).getSnaps().length);
        AppHost.tapSetting(settings, "preference_extras_clear_feed");
        AppHost.confirm();
        assertEquals(settings.getString(R.string.feed_cleared), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Snapchat.login(AppHost.USERNAME, AppHost.PASSWORD).getSnaps().length);

        // Each web link entry must start a view intent whose address lies on the developer host.
        for (String link : new String[]{"preference_links_help", "preference_links_website", "preference_links_beta"}) {
            AppHost.tapSetting(settings, link);
            Intent browser = shadowOf(settings).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertTrue(browser.getDataString().startsWith("http://developer.example/"));
        }
        // Contact opens a chooser wrapping a mail intent; its body carries the username and the
        // ads flag, still true since nothing was bought.
        AppHost.tapSetting(settings, "preference_links_contact");
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@developer.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Username: alice\nAds Shown: true"));
    }

    /**
     * The first tap starts the purchase flow with request code 1000 and asks check_addon.php about
     * the add-on, while the ads flag stays on and no backup is posted.
     */
    @Test
    public void removeAdsBuysOnlyWhatTheStoreSaysIsOwned() throws Exception {
        logIn();
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
        SettingsActivity settings = settings();
        AppHost.tapSetting(settings, "preference_extras_advertisements");
        assertEquals(1000, shadowOf(settings).getLastIntentSenderRequest().requestCode);
        assertTrue(prefs.getBoolean("ads", true));
        assertEquals(Arrays.asList("username=alice&addon=ads"), WebHost.posts("check_addon.php"));
        assertTrue(WebHost.posts("backup.php").isEmpty());

        // Once billing lists the remove-ads SKU as owned, the same tap turns ads off, toasts, and
        // posts a backup for the user.
        BillingStandIn.setOwned(Helper.removeAdsSKU);
        AppHost.tapSetting(settings, "preference_extras_advertisements");
        assertFalse(prefs.getBoolean("ads", true));
        assertEquals(settings.getString(R.string.ads_disabled), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("username=alice"), WebHost.posts("backup.php"));

        // After a restart the banner is gone, ten gallery views no longer replace the
        // interstitial, and the remove-ads entry is disabled.
        restart();
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        Object interstitial = ((SessionApplication) app).interstitial;
        galleryViews(10);
        assertTrue(((SessionApplication) app).interstitial == interstitial);
        assertFalse(settings().findPreference("preference_extras_advertisements").isEnabled());
    }

    /**
     * An empty code is refused by a toast before any request, since code.php then holds a single
     * post; the filled code is posted and, when refused, ads stay on.
     */
    @Test
    public void anAdsCodeIsRequiredAndRefusedByTheLicenceServer() throws Exception {
        logIn();
        SettingsActivity settings = settings();
        AppHost.tapSetting(settings, "preference_extras_advertisements_code");
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.rightButton).performClick();
        assertEquals(settings.getString(R.string.ads_code_required), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.codeText)).setText("FREE-ADS-1");
        dialog.findViewById(R.id.rightButton).performClick();
        AppHost.settle();
        assertEquals(settings.getString(R.string.ads_code_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("username=alice&code=FREE-ADS-1"), WebHost.posts("code.php"));
        assertTrue(prefs.getBoolean("ads", true));
    }

    /**
     * Same pattern as remove-ads with request code 1001: without ownership the flag stays off, and
     * with the groups SKU owned the flag is set, backup_addon.php is posted, and the drawer gains
     * a Groups entry opening GroupsActivity.
     */
    @Test
    public void theGroupsAddOnComesOnlyWithAnOwnedPurchase() throws Exception {
        logIn();
        SettingsActivity settings = settings();
        AppHost.tapSetting(settings, "preference_addons_groups");
        assertEquals(1001, shadowOf(settings).getLastIntentSenderRequest().requestCode);
        assertFalse(prefs.getBoolean("groups", false));
        assertEquals(Arrays.asList("username=alice&addon=groups"), WebHost.posts("check_addon.php"));

        BillingStandIn.setOwned(Helper.groupsSKU);
        AppHost.tapSetting(settings, "preference_addons_groups");
        assertTrue(prefs.getBoolean("groups", false));
        assertEquals(Arrays.asList("username=alice&addon=groups"), WebHost.posts("backup_addon.php"));
        AppHost.drawer(main, R.string.groups);
        AppHost.next(main, GroupsActivity.class);
    }

    @Test
    public void aSnapPushNotifiesAsSetAndOpensTheSnapsPage() throws Exception {
        logIn();
        Snapchat bob = AppHost.friend("bob");
        Notification n = push(bob);
        assertEquals("New snap from bob", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // With default settings the notification has sound, default vibration, auto-cancel and an
        // update-current pending intent.
        assertNotNull(n.sound);
        assertTrue((n.defaults & Notification.DEFAULT_VIBRATE) != 0);
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(PendingIntent.FLAG_UPDATE_CURRENT, shadowOf(n.contentIntent).getFlags());

        // The shadow does not fire the pending intent, so its saved intent is launched by hand;
        // login must forward to MainActivity on page 0.
        Intent tapped = shadowOf(n.contentIntent).getSavedIntent();
        Activity login = Robolectric.buildActivity(LoginActivity.class, tapped).setup().get();
        AppHost.settle();
        MainActivity snaps = AppHost.next(login, MainActivity.class);
        assertEquals(0, snaps.getCurrentPagerItem());

        // Turning sound and vibration off removes both from the next push; turning notifications
        // off posts nothing, so push returns null.
        SettingsActivity settings = settings();
        AppHost.tapSetting(settings, "notificationsound");
        AppHost.tapSetting(settings, "notificationvibrate");
        n = push(bob);
        assertNull(n.sound);
        assertEquals(0, n.defaults & Notification.DEFAULT_VIBRATE);
        AppHost.tapSetting(settings, "notifications");
        assertNull(push(bob));
    }

    @Test
    public void newsComeFromTheMakersHost() throws Exception {
        logIn();
        AppHost.drawer(main, R.string.title_news);
        NewsActivity news = AppHost.next(main, NewsActivity.class);
        List<String> texts = AppHost.texts(news.findViewById(R.id.listView));
        assertTrue(texts.toString(), texts.contains("Welcome") && texts.contains("New fonts"));
        assertEquals(2, prefs.getInt("lastnewscount", 0));
    }

    @Test
    public void followDialogsListTheirLinksAndARowOpensIt() throws Exception {
        logIn();
        AppHost.drawer(main, R.string.preference_links_follow_me);
        ListView links = (ListView) ShadowDialog.getLatestDialog().findViewById(com.norvira.AndroidLDialog.R.id.dialog_list_custom_list);
        assertEquals(5, links.getAdapter().getCount());
        assertEquals(Arrays.asList("Instagram"), AppHost.texts(links.getAdapter().getView(3, null, links)));
        links.performItemClick(null, 3, 3);
        assertEquals("http://instagram.com/example.developer/", shadowOf(main).getNextStartedActivity().getDataString());

        // The second dialog has three rows, and clicking row 2 starts no activity.
        AppHost.drawer(main, R.string.preference_links_follow_savemysnaps);
        links = (ListView) ShadowDialog.getLatestDialog().findViewById(com.norvira.AndroidLDialog.R.id.dialog_list_custom_list);
        assertEquals(3, links.getAdapter().getCount());
        links.performItemClick(null, 2, 2);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aboutAndStatisticsShowTheVersionAndFigures() throws Exception {
        // The setup fixes the figures: one friend added, one snap from bob, two saved files and
        // one sent file.
        Snapchat alice = Snapchat.login(AppHost.USERNAME, AppHost.PASSWORD);
        Snapchat bob = AppHost.friend("bob");
        alice.addFriend("bob");
        bob.sendSnap(file("in.jpg", "jpeg"), Arrays.asList(AppHost.USERNAME), false, false, 5, false);
        file("SaveMySnaps/bob_1.jpg", "x");
        file("SaveMySnaps/bob_2.mp4", "x");
        file("SaveMySnaps/Sent/s.jpg", "x");
        logIn();
        AppHost.drawer(main, R.string.title_about);
        assertTrue(AppHost.texts(AppHost.screen(main)).contains("SaveMySnaps v1.0\n\nsupport@developer.example"));
        AppHost.drawer(main, R.string.title_statistics);
        // The template's $1 to $5 are filled with the expected figures and must appear on screen
        // as one text.
        String expected = main.getString(R.string.statistics_string).replace("$1", "1").replace("$2", "1")
                .replace("$3", "0").replace("$4", "2").replace("$5", "1");
        assertTrue(AppHost.texts(AppHost.screen(main)).contains(expected));
    }

    /**
     * With default settings the crash reporter is not the default handler, the banner holds an
     * AdView, and the interstitial is replaced on the tenth gallery view, not the ninth.
     */
    @Test
    public void rateDialogAdsAndCrashReportsFollowTheirRules() throws Exception {
        Snapchat bob = AppHost.friend("bob");
        bob.sendSnap(file("in.jpg", "jpeg"), Arrays.asList(AppHost.USERNAME), false, false, 5, false);
        logIn();
        assertFalse(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionReporter);
        ViewGroup banner = (ViewGroup) main.findViewById(R.id.adView);
        assertTrue(banner.getVisibility() == View.VISIBLE && banner.getChildAt(0) instanceof AdView);

        SessionApplication session = (SessionApplication) app;
        Object interstitial = session.interstitial;
        assertNotNull(interstitial);
        galleryViews(9);
        assertTrue(session.interstitial == interstitial);
        galleryViews(1);
        assertFalse(session.interstitial == interstitial);

        // launch_count starts at 98; each pass taps the top row twice, first to download and then
        // to open PhotoSnapActivity, and the rate prompt must appear only after the second
        // opening.
        prefs.edit().putLong("launch_count", 98).commit();
        main.setCurrentPagerItem(0);
        for (int open = 1; open <= 2; open++) {
            ListView list = main.snapsFragment.pullToRefreshView.getRefreshableView();
            main.snapsFragment.snapsAdapter.getView(0, null, list).findViewById(R.id.item).performClick();
            AppHost.settle();
            main.snapsFragment.snapsAdapter.getView(0, null, list).findViewById(R.id.item).performClick();
            AppHost.next(main, PhotoSnapActivity.class);
            assertEquals(open == 2, AppHost.texts(AppHost.screen(main)).contains(main.getString(R.string.title_rate)));
        }
    }
}
