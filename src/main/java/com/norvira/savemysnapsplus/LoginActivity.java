/*
 * Runs the app's entry screen: it checks Google Play services, asks once for the usage agreement,
 * then either logs in straight away with the saved session or shows a login form. The Login task
 * builds the storage folders and obtains a Snapchat session through SessionApplication on a
 * background thread. Its onPostExecute then sends the user to an editor for a shared image or
 * video, to MainActivity, or back to the form. The fields username, password and autoLogin are
 * shared between the UI callbacks and that background task, which overwrites them.
 */
package com.norvira.savemysnapsplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.habosa.javasnap.Snapchat;
import com.norvira.AndroidLDialog.CustomDialog;
import com.norvira.AndroidLDialog.DialogClickListener;

import java.io.File;
import java.util.Locale;

public class LoginActivity extends Activity {

    /**
     * Mirrors the "autologin" preference; it decides whether Login reuses the stored session and
     * whether a progress dialog is shown.
     */
    private boolean autoLogin;
    private Context context;
    private AlertDialog alertDialog;
    private Login login;
    private SharedPreferences settings;
    /**
     * Loaded from preferences in onCreate, replaced by the login button, and written again by
     * Login.doInBackground.
     */
    private String username;
    private String password;
    /**
     * Set in onCreate so that onResume can restart the activity once the user has resolved a Play
     * services error.
     */
    private boolean playServicesMissing;
    protected SessionApplication session;

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // clear notifications
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();

        // check if google play services is available; once fixed from the error dialog, start over
        if(checkPlayServices() && playServicesMissing) {
            // recreate() runs onCreate again, which recomputes playServicesMissing. If services
            // were present from the start the flag is false, so resuming never loops.
            recreate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // no actionbar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        CrashManager.registerExceptions(this);

        // show error if unable to login
        if(getIntent().hasExtra("kicked")) {
            Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_SHORT).show();
            Toast.makeText(this, R.string.error_occurred_snapchat, Toast.LENGTH_SHORT).show();
        }

        context = this;
        session = (SessionApplication) getApplication();

        // load shared preferences
        settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        autoLogin = settings.getBoolean("autologin", false);
        username = settings.getString("username", "");
        password = settings.getString("password", "");

        // check if google play services is available
        playServicesMissing = !checkPlayServices();
        // When services are missing, onCreate stops here with no content view set;
        // checkPlayServices has already shown an error dialog or finished the activity.
        if(!playServicesMissing) {

            // show usage agreement
            boolean usageagreement = settings.getBoolean("usageagreement", false);
            // Acceptance is persisted, so the dialog appears only until the user agrees once. It
            // is not cancelable, so the user must agree or decline.
            if(usageagreement) {
                afterAgreement();
            } else {
                CustomDialog.Builder builder = new CustomDialog.Builder(this);
                builder.titleText(R.string.usage_agreement_title);
                builder.setContent(R.string.usage_agreement);
                builder.setPositiveButton(R.string.button_agree, new DialogClickListener() {
                    @Override
                    public void onClick() {
                        // Committed before continuing, so later launches skip straight to
                        // afterAgreement.
                        settings.edit().putBoolean("usageagreement", true).commit();
                        afterAgreement();
                    }
                });
                builder.setNegativeButton(R.string.button_decline, new DialogClickListener() {
                    @Override
                    public void onClick() {
                        Toast.makeText(LoginActivity.this, R.string.usage_agreement_declined, Toast.LENGTH_LONG).show();
                        LoginActivity.this.finish();
                    }
                });
                CustomDialog customDialog = builder.build();
                customDialog.setCancelable(false);
                // After showing, the content text is given LinkMovementMethod so that links in the
                // agreement can be tapped.
                customDialog.show();
                ((TextView) customDialog.findViewById(R.id.dialog_custom_content)).setMovementMethod(LinkMovementMethod.getInstance());
            }

        }

    }

    public void afterAgreement() {

        // The auto path shows a welcome layout instead of the form. Because autoLogin is true,
        // Login creates no progress dialog.
        if(autoLogin) {

            // don't show login screen and login immediately
            setContentView(R.layout.activity_autologin);

            // display loading username
            TextView welcomebackText = (TextView) findViewById(R.id.welcomebackText);
            welcomebackText.setText(getString(R.string.welcome_back) + ",\n" + username);

            // start loading stuff
            login = new Login();
            // In this path the task first tries the stored session. The password may be an empty
            // string, because a manual login removes the saved copy.
            login.execute(username, password);

            // cancel logging in
            Button cancelButton = (Button) findViewById(R.id.cancelButton);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // cancel(true) interrupts the background work, and AsyncTask then skips
                    // onPostExecute. Turning autologin off and persisting that makes the next
                    // launch open the form as well.
                    login.cancel(true);
                    autoLogin = false;
                    settings.edit().putBoolean("autologin", false).commit();
                    setupLogin();
                }
            });

        } else {

            // login
            setupLogin();

        }

    }

    /**
     * Replaces the current layout with the login form, prefilled from the fields. It is reached
     * from afterAgreement, the cancel button and a failed Login.
     */
    public void setupLogin() {

        // register content view
        setContentView(R.layout.activity_login);

        // get username edittext
        final EditText usernameText = (EditText) findViewById(R.id.usernameText);
        usernameText.setText(username);

        // get password edittext
        final EditText passwordText = (EditText) findViewById(R.id.passwordText);
        passwordText.setText(password);

        // footer version stuff
        TextView footerText = (TextView) findViewById(R.id.footerText);
        footerText.setText("v" + functions.getAppVersion(this));

        // create on click listener
        Button loginButton = (Button) findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // update shared preferences; the password is kept in memory only and any saved copy
                // is removed, as the saved auth token logs in again on later starts
                settings.edit().putString("username", usernameText.getText().toString().toLowerCase(Locale.US)).commit();
                settings.edit().remove("password").commit();

                // update username and password
                username = settings.getString("username", "");
                password = passwordText.getText().toString();

                // check for valid credentials
                if(!username.equals("") && !password.equals("")) {
                    // check for internet connection
                    if (!functions.checkConnection(context)) {
                        // No task is started when the connection check fails; the user has to tap
                        // login again.
                        connectionRequired();
                    } else {
                        // start logging in
                        login = new Login();
                        login.execute(username, password);
                    }
                } else {
                    credentialsRequired();
                }

            }
        });

        // register a snapchat account button
        Button registerButton = (Button) findViewById(R.id.registerButton);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerSnapchat();
            }
        });

    }

    /**
     * Like the other dialog helpers here, it has a single OK button whose listener does nothing.
     */
    private void connectionRequired() {

        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.titleText(R.string.title_connection);
        builder.setContent(R.string.connection_required);
        builder.setPositiveButton(R.string.button_ok, new DialogClickListener() {
            @Override
            public void onClick() {
                // do nothing
            }
        });
        CustomDialog customDialog = builder.build();
        customDialog.show();

    }

    private void registerSnapchat() {

        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.titleText(R.string.title_create_account);
        builder.setContent(R.string.register_snapchat);
        builder.setPositiveButton(R.string.button_ok, new DialogClickListener() {
            @Override
            public void onClick() {
                // do nothing
            }
        });
        CustomDialog customDialog = builder.build();
        customDialog.show();
    }

    private void credentialsRequired() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.titleText(R.string.title_credentials);
        builder.setContent(R.string.credentials_required);
        builder.setPositiveButton(R.string.button_ok, new DialogClickListener() {
            @Override
            public void onClick() {
                // do nothing
            }
        });
        CustomDialog customDialog = builder.build();
        customDialog.show();
    }

    /**
     * The only failure dialog whose content links are made tappable, which is done after it is
     * shown.
     */
    private void invalidCredentials() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.titleText(R.string.title_login_failed);
        builder.setContent(R.string.credentials_invalid);
        builder.setPositiveButton(R.string.button_ok, new DialogClickListener() {
            @Override
            public void onClick() {
                // do nothing
            }
        });
        CustomDialog customDialog = builder.build();
        customDialog.show();
        ((TextView) customDialog.findViewById(R.id.dialog_custom_content)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Called from Login.doInBackground, so it runs off the UI thread. mkdirs creates any missing
     * parents, and its result is ignored.
     */
    private void createDirectories() {
        File mainfolder = new File(Environment.getExternalStorageDirectory().toString() + "/SaveMySnaps");
        if (!mainfolder.exists()) {
            mainfolder.mkdirs();
        }
        File sentfolder = new File(Environment.getExternalStorageDirectory().toString() + "/SaveMySnaps/Sent");
        if (!sentfolder.exists()) {
            sentfolder.mkdirs();
        }
        File cachefolder = new File(Environment.getExternalStorageDirectory().toString() + "/SaveMySnaps/Cache");
        if (!cachefolder.exists()) {
            cachefolder.mkdirs();
        }
        File fontsfolder = new File(Environment.getExternalStorageDirectory().toString() + "/SaveMySnaps/Fonts");
        if (!fontsfolder.exists()) {
            fontsfolder.mkdirs();
        }
        File thumbnailDir = new File(Environment.getExternalStorageDirectory().toString() + "/SaveMySnaps/Thumbnails");
        if (!thumbnailDir.exists()) {
            thumbnailDir.mkdirs();
        }

        // clear the cache once it holds too many files
        try {
            File cacheDir = new File(Environment.getExternalStorageDirectory().toString() + "/SaveMySnaps/Cache");
            // With 101 or more entries the whole Cache folder goes to functions.DeleteRecursive;
            // 100 entries are kept. If list() returns null, the resulting exception is caught and
            // only printed.
            if (cacheDir.list().length > 100) {
                functions.DeleteRecursive(cacheDir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. A recoverable error shows Google's
     * resolution dialog, and any other error ends the activity with a toast. It runs on every
     * onResume as well, so the dialog can appear again.
     */
    private boolean checkPlayServices() {
        boolean available = false;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Toast.makeText(this, R.string.device_not_supported, Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            available = true;
        }
        return available;
    }

    /**
     * Request code passed to the Play services error dialog.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Produces "true" on success, "invalid" when a stored session fails to refresh, and "false"
     * otherwise; onPostExecute branches on these three strings.
     */
    private class Login extends AsyncTask<String, String, String> {

        //init progressdialog
        private ProgressDialog dialog;

        @Override
        protected String doInBackground(final String... params) {

            // read credentials
            username = params[0];
            password = params[1];

            // create directories
            createDirectories();

            //update old admob preference
            boolean old_adsEnabled = context.getSharedPreferences("SaveMySnaps", Context.MODE_PRIVATE).getBoolean("ads", true);
            if (!old_adsEnabled) {
                settings.edit().putBoolean("ads", false).commit();
            }

            // login stuff
            String loggedin = "false";
            // In auto mode a loaded session is refreshed, and failure yields "invalid". With no
            // stored session it is deleted and a fresh login with the saved credentials is tried;
            // if that returns null the result stays "false".
            if(autoLogin) {

                Snapchat snapchat = session.loadSnapchat();
                if(snapchat != null) {
                    if(session.refreshSnapchat()) {
                        loggedin = "true";
                    }  else  {
                        loggedin = "invalid";
                    }
                } else {
                    session.deleteSnapchat();
                    snapchat = Snapchat.login(username, password);
                    if(snapchat != null) {
                        session.setSnapchat(snapchat);
                        loggedin = "true";
                    }
                }

            } else {

                // A manual login always asks Snapchat.login for a new session; null leaves the
                // result as "false".
                Snapchat snapchat = Snapchat.login(username, password);
                if(snapchat != null) {
                    // create a new snapchat session
                    session.setSnapchat(snapchat);
                    loggedin = "true";
                }

            }

            // return if we are logged in or not
            return loggedin;

        }

        @Override
        protected void onPostExecute(String result) {

            // dismiss the progress dialog if possible
            if (dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                }
            }


            // On success notifications are registered in a separate task, and autologin is turned
            // on so that later launches take the stored-session path.
            if(result.equals("true")) {

                // register for notifications
                new registerNotifications(session, username).execute();

                // set autologin enabled
                settings.edit().putBoolean("autologin", true).commit();
                autoLogin = true;

                // get launch intent
                Intent intent = getIntent();
                String action = intent.getAction();
                String type = intent.getType();

                // Only an ACTION_SEND intent with a MIME type is treated as shared content; any
                // other launch opens MainActivity.
                if (Intent.ACTION_SEND.equals(action) && type != null) {

                    if (type.startsWith("image/")) {

                        // get path to image
                        Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                        if (imageUri != null) {

                            // get image uri
                            String fileUrl = functions.getPath(LoginActivity.this, imageUri);
                            if (fileUrl != null) {

                                // cant use files from the web
                                if (fileUrl.contains("http://") || fileUrl.contains("https://")) {
                                    Toast.makeText(LoginActivity.this, R.string.web_files, Toast.LENGTH_LONG).show();
                                    finish();
                                    return;
                                }

                                // send it to editor activity
                                Intent editorIntent = new Intent(LoginActivity.this, EditorActivity.class);
                                editorIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                editorIntent.putExtra("url", fileUrl);
                                editorIntent.putExtra("saved", true);
                                startActivity(editorIntent);
                                finish();

                            } else {
                                Toast.makeText(LoginActivity.this, R.string.error_occurred, Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            // error
                            Toast.makeText(LoginActivity.this, R.string.error_occurred, Toast.LENGTH_SHORT).show();
                        }

                    } else if (type.startsWith("video/")) {

                        // get path to video
                        Uri videoUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                        if (videoUri != null) {

                            // get video uri
                            String fileUrl = functions.getPath(LoginActivity.this, videoUri);
                            if (fileUrl == null) {
                                Toast.makeText(LoginActivity.this, R.string.error_occurred, Toast.LENGTH_SHORT).show();
                            } else {

                                // cant use files from the web
                                if (fileUrl.contains("http://") || fileUrl.contains("https://")) {
                                    Toast.makeText(LoginActivity.this, R.string.web_files, Toast.LENGTH_LONG).show();
                                    finish();
                                    return;
                                }

                                // check video size
                                File file = new File(fileUrl);
                                // Bytes are converted to megabytes: 3,145,728 bytes gives 3.0 and
                                // is rejected, while 2,621,440 bytes gives exactly 2.5 and passes,
                                // because the test is strictly greater.
                                double megabytes = (file.length() / 1024.0) / 1024.0;
                                if (megabytes > 2.5) {
                                    Toast.makeText(LoginActivity.this, R.string.video_size_exceeded, Toast.LENGTH_LONG).show();
                                } else {
                                    // send it to editor activity
                                    Toast.makeText(LoginActivity.this, R.string.video_length_warning, Toast.LENGTH_SHORT).show();
                                    Intent editorIntent = new Intent(LoginActivity.this, VideoEditorActivity.class);
                                    editorIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    editorIntent.putExtra("url", fileUrl);
                                    startActivity(editorIntent);
                                    finish();
                                }

                            }

                        } else {
                            // error
                            Toast.makeText(LoginActivity.this, R.string.error_occurred, Toast.LENGTH_SHORT).show();
                        }

                    }

                } else {

                    // start the mainactivity
                    Intent MainActivityIntent = new Intent(LoginActivity.this, MainActivity.class);
                    MainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // Passes on whether the launch came from a notification, so MainActivity can
                    // react to it.
                    if (intent.hasExtra("notification")) {
                        MainActivityIntent.putExtra("notification", true);
                    }
                    startActivity(MainActivityIntent);

                    // finish login activity
                    finish();

                }

                // finish
                finish();

            } else if (result.equals("invalid")) {

                // turn autologin off
                settings.edit().putBoolean("autologin", false).commit();
                autoLogin = false;

                // show login stuff
                setupLogin();

                // show message
                Toast.makeText(context, R.string.logged_out, Toast.LENGTH_SHORT).show();

            } else {

                // turn autologin off
                settings.edit().putBoolean("autologin", false).commit();
                autoLogin = false;

                // show login stuff
                setupLogin();

                // show credentials invalid
                invalidCredentials();

            }

        }

        @Override
        protected void onProgressUpdate(String... message) {
            super.onProgressUpdate(message);
            // Changes the message only while the manual-login dialog is showing.
            if (dialog != null && dialog.isShowing()) {
                dialog.setMessage(message[0]);
            }
        }

        @Override
        protected void onPreExecute() {

            // only show progress dialog if this isnt automatic login
            if (!autoLogin) {

                // set up the progressdialog
                dialog = new ProgressDialog(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
                dialog.setMessage(getString(R.string.logging_in));
                dialog.setCanceledOnTouchOutside(false);

                //show progress dialog
                if (dialog != null) {
                    if (!dialog.isShowing()) {
                        dialog.show();
                    }
                }
            }
        }

    }

    /**
     * Gets a Google Cloud Messaging registration id and hands it to the session's Snapchat object.
     * Any failure is only logged.
     */
    public class registerNotifications extends AsyncTask<Void, Void, String> {
        SessionApplication _session;
        String _username;

        registerNotifications(SessionApplication session, String username) {
            _session = session;
            _username = username;
        }

        @Override
        protected String doInBackground(Void... params) {
            GoogleCloudMessaging googlecloudmessaging = GoogleCloudMessaging.getInstance(LoginActivity.this);
            try {
                String senderId = "YOUR_GCM_SENDER_ID";
                String regid = googlecloudmessaging.register(senderId);
                // The boolean from registerNotifications only chooses which log line is written.
                if (session.getSnapchat().registerNotifications(regid)) {
                    Log.d("GCM", "Registered SaveMySnaps to receive Snapchat notifications");
                } else {
                    Log.d("GCM", "Error while registering for notifications...");
                }
            } catch (Exception e) {
                // registration failed
                Log.d("GCM", "Failed to register SaveMySnaps to Snapchat notifications :'(");
                e.printStackTrace();
            }
            // Nothing is returned, and onPostExecute ignores the result.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // do nothing
        }
    }

}
