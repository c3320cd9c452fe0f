/*
 * Robolectric tests of the login screen's paths, covering the first-run usage agreement,
 * credential and connection checks, auto-login from a saved token, the Play services check,
 * logout, and files shared in from other apps. Each test calls AppHost.up() first and then
 * launches LoginActivity through AppHost.launch, launchUnsettled or a built controller. The
 * SnapServer statics are read or changed to shape what the server does. Outcomes are checked in
 * the default SharedPreferences keys "usageagreement", "username", "password", "autologin" and
 * "authToken", in started intents, and in dialogs found by shows(), which matches a text by its
 * prefix.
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
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.habosa.javasnap.server.SnapServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Every test sets up its own state with AppHost.up() and reads results from shadows, toasts and
 * the app's default preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    @Test
    public void firstRunAgreementDeclineClosesAgreeGoesOnAndNeverShowsAgain() throws Exception {
        AppHost.up();
        Activity first = AppHost.launch();
        Dialog agreement = ShadowDialog.getLatestDialog();
        TextView content = (TextView) agreement.findViewById(R.id.dialog_custom_content);
        // The agreement's links must be clickable, which needs both a LinkMovementMethod and at
        // least one URLSpan in the text.
        assertTrue(content.getMovementMethod() instanceof LinkMovementMethod);
        assertTrue(((Spanned) content.getText()).getSpans(0, content.length(), URLSpan.class).length > 0);
        // Declining shows the declined toast and finishes the screen without storing anything, so
        // the agreement appears again at the second launch.
        click(agreement, R.string.button_decline);
        assertEquals(first.getString(R.string.usage_agreement_declined), ShadowToast.getTextOfLatestToast());
        assertTrue(first.isFinishing());

        Activity second = AppHost.launch();
        click(ShadowDialog.getLatestDialog(), R.string.button_agree);
        // Agreeing stores "usageagreement" as true, and the third launch then goes straight to the
        // form.
        assertTrue(prefs().getBoolean("usageagreement", false));
        assertNotNull(second.findViewById(R.id.loginButton));

        Activity third = AppHost.launch();
        assertFalse(shows(third, R.string.usage_agreement_title));
        assertNotNull(third.findViewById(R.id.loginButton));
    }

    @Test
    public void logInSavesTheAccountMakesTheFoldersAndRegistersPushes() throws Exception {
        AppHost.up();
        Activity login = AppHost.launch();
        // The name is typed as "Alice" but must be stored as "alice", and no password may be
        // stored.
        submit(login, "Alice", AppHost.PASSWORD);
        assertEquals("alice", prefs().getString("username", null));
        assertNull(prefs().getString("password", null));
        // An empty suffix checks the SaveMySnaps root itself, alongside its Sent, Cache, Fonts and
        // Thumbnails subfolders.
        for (String dir : new String[]{"", "/Sent", "/Cache", "/Fonts", "/Thumbnails"}) {
            assertTrue(dir, new File(Environment.getExternalStorageDirectory(), "SaveMySnaps" + dir).isDirectory());
        }
        // Logging in must register exactly one push id for the account on the server.
        assertEquals(1, SnapServer.pushIds(AppHost.USERNAME).size());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void logInWithoutCredentialsOrConnectionOrWithAWrongPasswordShowsItsDialog() throws Exception {
        AppHost.up();
        Activity login = AppHost.launch();
        // An empty username or an empty password both stop at the credentials dialog, which is
        // dismissed before the next try.
        submit(login, "", AppHost.PASSWORD);
        assertTrue(shows(login, R.string.title_credentials));
        ShadowDialog.getLatestDialog().dismiss();
        submit(login, AppHost.USERNAME, "");
        assertTrue(shows(login, R.string.title_credentials));
        ShadowDialog.getLatestDialog().dismiss();

        ConnectivityManager network = login.getSystemService(ConnectivityManager.class);
        NetworkInfo connected = network.getActiveNetworkInfo();
        // With no active network the attempt stops at the connection dialog. The saved info is
        // restored afterwards so the next attempt reaches the server.
        shadowOf(network).setActiveNetworkInfo(null);
        submit(login, AppHost.USERNAME, AppHost.PASSWORD);
        assertTrue(shows(login, R.string.title_connection));
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(network).setActiveNetworkInfo(connected);

        // A wrong password shows the failure dialog and starts nothing. The typed username stays,
        // and "autologin" is stored as false.
        submit(login, AppHost.USERNAME, "wrong");
        assertTrue(shows(login, R.string.title_login_failed));
        assertNull(shadowOf(login).getNextStartedActivity());
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(AppHost.USERNAME, ((EditText) login.findViewById(R.id.usernameText)).getText().toString());
        assertFalse(prefs().getBoolean("autologin", true));
    }

    @Test
    public void nextStartLogsInAgainFromTheSavedToken() throws Exception {
        AppHost.up();
        AppHost.logIn(AppHost.launch());
        String token = prefs().getString("authToken", "");
        // The password is blanked, so the next start can only log in with the stored token.
        prefs().edit().putString("password", "").commit();

        // The welcome-back screen is checked before any queued work runs, and that is why
        // launchUnsettled is used here.
        Activity again = launchUnsettled(launcher());
        assertTrue(shows(again, R.string.welcome_back));
        assertTrue(((TextView) again.findViewById(R.id.welcomebackText)).getText().toString().endsWith(AppHost.USERNAME));
        AppHost.settle();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // After the auto-login, the stored token must be unchanged.
        assertEquals(token, prefs().getString("authToken", ""));
    }

    @Test
    public void autoLoginCancelOrARevokedTokenLeadsToTheForm() throws Exception {
        AppHost.up();
        AppHost.logIn(AppHost.launch());
        Activity cancelled;
        // Both the launch and the cancel tap happen while this thread holds the SnapServer class
        // monitor. After settling, no activity is started and the form is shown with "autologin"
        // false.
        synchronized (SnapServer.class) {
            cancelled = launchUnsettled(launcher());
            cancelled.findViewById(R.id.cancelButton).performClick();
        }
        AppHost.settle();
        assertNull(shadowOf(cancelled).getNextStartedActivity());
        assertNotNull(cancelled.findViewById(R.id.loginButton));
        assertFalse(prefs().getBoolean("autologin", true));

        AppHost.logIn(cancelled);
        // Once the server revokes the tokens, a fresh launch lands on the form with the logged_out
        // toast.
        SnapServer.revokeTokens(AppHost.USERNAME);
        Activity revoked = AppHost.launch();
        assertNull(shadowOf(revoked).getNextStartedActivity());
        assertNotNull(revoked.findViewById(R.id.loginButton));
        assertEquals(revoked.getString(R.string.logged_out), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playServicesUpdatedFromTheErrorDialogLeadOnToTheAgreement() throws Exception {
        AppHost.up();
        // A status other than SUCCESS keeps the agreement from appearing, and setting SUCCESS
        // before resuming lets it appear.
        GooglePlayServicesUtil.status = 2;
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, launcher()).setup();
        assertFalse(shows(login.get(), R.string.usage_agreement_title));
        GooglePlayServicesUtil.status = ConnectionResult.SUCCESS;
        login.pause().resume();   // back from updating them
        AppHost.settle();
        assertTrue(shows(login.get(), R.string.usage_agreement_title));
    }

    @Test
    public void createAccountButtonShowsItsInformation() throws Exception {
        AppHost.up();
        Activity login = AppHost.launch();
        // The agreement is accepted first so that the register button's dialog is the one being
        // shown.
        click(ShadowDialog.getLatestDialog(), R.string.button_agree);
        login.findViewById(R.id.registerButton).performClick();
        assertTrue(shows(login, R.string.title_create_account));
        assertTrue(shows(login, R.string.register_snapchat));
    }

    @Test
    public void logOutFromTheDrawerClearsTheCredentials() throws Exception {
        AppHost.up();
        MainActivity main = AppHost.logIn(AppHost.launch());
        // Logging out from the drawer blanks the username and password, clears "autologin",
        // finishes the main screen and opens the form with an empty username field.
        AppHost.drawer(main, R.string.action_logout);
        assertEquals("", prefs().getString("username", null));
        assertEquals("", prefs().getString("password", null));
        assertFalse(prefs().getBoolean("autologin", true));
        assertTrue(main.isFinishing());
        Activity login = AppHost.next(main, LoginActivity.class);
        assertEquals("", ((EditText) login.findViewById(R.id.usernameText)).getText().toString());
        assertNotNull(login.findViewById(R.id.loginButton));
    }

    @Test
    public void withNoClientToBeHadTheUserLandsOnTheLoginScreenWithTheErrors() throws Exception {
        Application app = AppHost.up();
        MainActivity main = AppHost.logIn(AppHost.launch());
        main.finish();
        // The process is gone with its client and saved token, and the service can't be reached
        // when Android brings the main screen back.
        ((SessionApplication) app).setSnapchat(null);
        ((SessionApplication) app).deleteSnapchat();
        SnapServer.setAvailable(false);
        // MainActivity is built on its own, with no client, no saved token and the server
        // unavailable.
        Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.settle();

        // The login screen is started from the application context, so it is read from the
        // application's shadow and not the activity's.
        Intent kicked = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), kicked.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, kicked).setup().get();
        // showedToast checks every toast shown, so both error messages are found even though only
        // one can be the latest.
        assertTrue(ShadowToast.showedToast(login.getString(R.string.error_occurred)));
        assertTrue(ShadowToast.showedToast(login.getString(R.string.error_occurred_snapchat)));
        assertNotNull(login.findViewById(R.id.loginButton));
    }

    @Test
    public void sharedImageOpensThePhotoEditorAfterLogIn() throws Exception {
        AppHost.up();
        File photo = new File(Environment.getExternalStorageDirectory(), "shared.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        // A 40×30 JPEG is written to external storage to serve as the shared file.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The share intent is resolved to its manifest activity, and the editor is started only
        // after logging in.
        Activity login = launchUnsettled(share("image/jpeg", Uri.fromFile(photo)));
        submit(login, AppHost.USERNAME, AppHost.PASSWORD);
        Intent editor = shadowOf(login).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(photo.getPath(), editor.getStringExtra("url"));
        // The editor receives the file path and "saved" set to true, and it must stay open when
        // built from that intent.
        assertTrue(editor.getBooleanExtra("saved", false));
        assertFalse(Robolectric.buildActivity(EditorActivity.class, editor).setup().get().isFinishing());
    }

    @Test
    public void sharedVideoOpensTheVideoEditorUnlessTooLargeOrOnTheWeb() throws Exception {
        AppHost.up();
        // A 1 MiB file is accepted and goes to the video editor with a length warning toast.
        File small = video("small.mp4", 1024 * 1024);
        Activity login = launchUnsettled(share("video/mp4", Uri.fromFile(small)));
        submit(login, AppHost.USERNAME, AppHost.PASSWORD);
        Intent editor = shadowOf(login).getNextStartedActivity();
        assertEquals(VideoEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(small.getPath(), editor.getStringExtra("url"));
        assertEquals(login.getString(R.string.video_length_warning), ShadowToast.getTextOfLatestToast());
        assertFalse(Robolectric.buildActivity(VideoEditorActivity.class, editor).setup().get().isFinishing());

        // 2,621,441 is one byte more than 2.5 × 1024 × 1024. The test expects this size to be
        // refused after settling alone, with no login typed.
        File large = video("large.mp4", 2621441);
        Activity refused = launchUnsettled(share("video/mp4", Uri.fromFile(large)));
        AppHost.settle();
        assertNull(shadowOf(refused).getNextStartedActivity());
        assertEquals(refused.getString(R.string.video_size_exceeded), ShadowToast.getTextOfLatestToast());

        // A web URI instead of a file is refused with the web_files toast, and the screen
        // finishes.
        Activity web = launchUnsettled(share("video/mp4", Uri.parse("https://example.org/clip.mp4")));
        AppHost.settle();
        assertNull(shadowOf(web).getNextStartedActivity());
        assertEquals(web.getString(R.string.web_files), ShadowToast.getTextOfLatestToast());
        assertTrue(web.isFinishing());
    }

    private static Intent launcher() {
        // The same intent the launcher sends when the app icon is tapped.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** What another app sends, resolved to the activity the manifest names for it. */
    private static Intent share(String type, Uri stream) {
        Intent send = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, stream);
        Application app = RuntimeEnvironment.getApplication();
        // resolveActivity finds the activity that the manifest declares for this action and type,
        // and setClassName makes the intent explicit for that activity.
        send.setClassName(app, app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        return send;
    }

    private static Activity launchUnsettled(Intent intent) {
        // Returns right after setup without AppHost.settle, so a test can look at the screen
        // before queued work finishes.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static File video(String name, int bytes) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        FileOutputStream out = new FileOutputStream(file);
        // Only the file's length matters to the size checks. Its content is that many zero bytes.
        out.write(new byte[bytes]);
        out.close();
        return file;
    }

    /** Agrees if asked, types the credentials and taps log in. */
    private static void submit(Activity login, String username, String password) throws Exception {
        // getLatestDialog can be null or return a dialog already dismissed, so only a showing one
        // is agreed to.
        Dialog agreement = ShadowDialog.getLatestDialog();
        if (agreement != null && agreement.isShowing()) {
            click(agreement, R.string.button_agree);
        }
        ((EditText) login.findViewById(R.id.usernameText)).setText(username);
        ((EditText) login.findViewById(R.id.passwordText)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        // Settling after the tap lets the login finish before the test asserts on dialogs,
        // preferences or intents.
        AppHost.settle();
    }

    private static void click(Dialog dialog, int label) {
        // The agree label maps to the confirm button and every other label to the cancel button.
        // The assertion then checks that the button really shows that label, so a wrong mapping
        // fails the test.
        int id = label == R.string.button_agree ? R.id.dialog_custom_confirm : R.id.dialog_custom_cancel;
        assertEquals(dialog.getContext().getString(label), ((TextView) dialog.findViewById(id)).getText().toString());
        dialog.findViewById(id).performClick();
    }

    private static boolean shows(Activity activity, int text) {
        for (String shown : AppHost.texts(AppHost.screen(activity))) {
            // Matching on a prefix lets a text such as welcome_back followed by the username count
            // as shown.
            if (shown.startsWith(activity.getString(text))) {
                return true;
            }
        }
        return false;
    }

    private static SharedPreferences prefs() {
        // The app's default preferences, where the login state is kept.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
