/*
 * Settings screen built from a preference XML resource: onCreate wires each entry to a listener
 * that opens a screen or web page, deletes media from the SaveMySnaps folders on external storage,
 * clears the feed through the session object, composes a support email, or starts an add-on
 * purchase. Purchases go through the in-app billing service bound in onCreate and held in mService
 * until onDestroy unbinds it. The purchase tasks either find the add-on already owned and set its
 * flag in default shared preferences, or launch the purchase screen, whose result returns to
 * onActivityResult keyed by request code 1000 or 1001. The "ads" and "groups" flags in default
 * shared preferences record the outcome, and small AsyncTask wrappers post the username, add-on
 * name or a redemption code to a server off the UI thread. The purchase tasks rely on the billing
 * connection having completed before a user taps them.
 */
package com.norvira.savemysnapsplus;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.android.vending.billing.IInAppBillingService;
import com.google.analytics.tracking.android.EasyTracker;
import com.norvira.AndroidLDialog.CustomDialog;
import com.norvira.AndroidLDialog.DialogClickListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Extends the action-bar-compatible preference activity, so both the preference list and
 * getSupportActionBar come from this base class.
 */
public class SettingsActivity extends SherlockPreferenceActivity {

    /**
     * Holds the ads-code dialog built in the code preference's click handler; that dialog's own
     * buttons read this field when clicked to dismiss it, which works because it is assigned
     * before the dialog is shown.
     */
    AlertDialog mCodeDialog;
    /**
     * Default shared preferences, set in onCreate and read when composing the support email; other
     * methods fetch their own reference to the same default preferences.
     */
    SharedPreferences settings;
    /**
     * Billing service proxy, set by mServiceConn once the bind completes and reset to null on
     * disconnect; removeAds and buyGroups call it from their worker threads, so it must be
     * non-null by the time those tasks run.
     */
    IInAppBillingService mService;
    /**
     * Application object cast to SessionApplication in onCreate; supplies the ads and groups
     * feature checks and the object used to clear the feed.
     */
    protected SessionApplication session;
    AlertDialog mConfirmDialog;

    /**
     * Request codes handed to startIntentSenderForResult by the two purchase tasks;
     * onActivityResult compares against them to tell an ads purchase (1000) from a groups purchase
     * (1001), so the two values must differ.
     */
    private int response_ads = 1000;
    private int response_groups = 1001;

    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop so the analytics tracker sees the span during which
        // this screen is visible.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    /**
     * Receives the connection for the billing bind made in onCreate, whose intent names the store
     * package so the bind targets one specific service; the stub's asInterface turns the raw
     * binder into a callable proxy.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name){
            // Clearing the proxy here lets later null checks, such as the one in onDestroy, see
            // the service as gone.
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }

    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only while a proxy is held, that is after onServiceConnected ran and before any
        // disconnect.
        if (mService != null) {
            this.unbindService(mServiceConn);
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = (SessionApplication)getApplication();
        // Must run before every findPreference call below, since keyed preferences exist only
        // after the XML is inflated; each lookup result is dereferenced without a null check, so
        // every key used below must exist in R.xml.settings or onCreate throws a
        // NullPointerException.
        addPreferencesFromResource(R.xml.settings);

        // forward long clicks on list items to preferences that handle them
        ListView listView = getListView();
        // Routes long presses on the list to the adapter item at the pressed position; when that
        // item implements View.OnLongClickListener it decides, and any other item yields false,
        // leaving the press unhandled.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ListView lv = (ListView) parent;
                ListAdapter adapter = lv.getAdapter();
                boolean result = false;

                Object obj = adapter.getItem(position);
                if (null != obj && obj instanceof View.OnLongClickListener) {
                    View.OnLongClickListener listener = (View.OnLongClickListener) obj;
                    // The listener receives the pressed row view, and its boolean becomes this
                    // listener's result, which tells the list whether the press was consumed.
                    result = listener.onLongClick(view);
                }
                return result;
            }
        });

        // init crash manager
        CrashManager.registerExceptions(SettingsActivity.this);

        // get shared preferences
        settings = PreferenceManager.getDefaultSharedPreferences(this);

        // In-App Billing
        bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mServiceConn, Context.BIND_AUTO_CREATE);

        // get action bar
        ActionBar actionBar = getSupportActionBar();

        // set title
        actionBar.setTitle(R.string.title_settings);

        // hide icon
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);

        // chronological stories
        final Preference pref = findPreference("chronologicalstories");
        // Shows a restart notice; the key check compares against the same key used to find the
        // preference, so the true branch is taken on each click.
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference clicked) {
                if (pref.getKey().equals("chronologicalstories")) {
                    Toast.makeText(SettingsActivity.this, R.string.please_restart, Toast.LENGTH_SHORT).show();
                    // Returning true reports the click as handled by this listener, unlike the
                    // false returned by the other handlers below.
                    return true;
                }
                return false;
            }
        });

        // fonts
        final Preference pref_extras_fonts = findPreference("preference_extras_fonts");
        pref_extras_fonts.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference clicked) {
                if (pref_extras_fonts.getKey().equals("preference_extras_fonts")) {
                    // Opens the font screen and returns false, so the preference's default click
                    // handling still runs afterwards.
                    Intent FontsIntent = new Intent(SettingsActivity.this, FontsActivity.class);
                    startActivity(FontsIntent);
                }
                return false;
            }
        });

        // cache
        final Preference pref_extras_cache = findPreference("preference_extras_cache");
        pref_extras_cache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference clicked) {
                if (pref_extras_cache.getKey().equals("preference_extras_cache")) {
                    // The path is built from the external storage root, e.g. a root of /sdcard
                    // gives /sdcard/SaveMySnaps/Cache; the toast follows the delete call without
                    // checking its outcome.
                    File cacheDir = new File(Environment.getExternalStorageDirectory().toString() + "/SaveMySnaps/Cache");
                    functions.DeleteRecursive(cacheDir);
                    Toast.makeText(SettingsActivity.this, R.string.cache_cleared, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        });

        // thumbnails
        final Preference pref_extras_thumbnails = findPreference("preference_extras_thumbnails");
        pref_extras_thumbnails.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference clicked) {
                if (pref_extras_thumbnails.getKey().equals("preference_extras_thumbnails")) {
                    // Same pattern as the cache entry, aimed at the Thumbnails subfolder; the
                    // deletion runs on the UI thread inside the click handler.
                    File thumbnailsDir = new File(Environment.getExternalStorageDirectory().toString() + "/SaveMySnaps/Thumbnails");
                    functions.DeleteRecursive(thumbnailsDir);
                    Toast.makeText(SettingsActivity.this, R.string.thumbnails_cleared, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        });

        // saved snaps
        final Preference pref_extras_saved = findPreference("preference_extras_saved");
        pref_extras_saved.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference clicked) {
                // Deletion waits for confirmation in the dialog; the cancel button is given no
                // listener, so cancelling runs no code here.
                if (pref_extras_saved.getKey().equals("preference_extras_saved")) {

                    // custom dialog preparing
                    CustomDialog.Builder builder = new CustomDialog.Builder(SettingsActivity.this);
                    builder.titleText(R.string.title_confirm_delete);
                    builder.setContent(R.string.confirm_delete_saved);

                    // positive button
                    builder.setPositiveButton(R.string.button_delete_all, new DialogClickListener() {
                        @Override
                        public void onClick() {
                            File savedDir = new File(Environment.getExternalStorageDirectory().toString() + "/SaveMySnaps/");
                            // listFiles returns null when the folder is missing or not a
                            // directory, so the null check skips the loop and the toast still
                            // appears.
                            File[] filearray = savedDir.listFiles();
                            if (filearray != null) {
                                for (File file : filearray) {
                                    // Only top-level files whose names end exactly in .jpg or .mp4
                                    // are removed; the match is case-sensitive, so clip.mp4 is
                                    // deleted while clip.MP4 and photo.png stay, and subfolders
                                    // such as Sent are not entered.
                                    if (file.getName().endsWith(".jpg") || file.getName().endsWith(".mp4")) {
                                        file.delete();
                                    }
                                }
                            }
                            Toast.makeText(SettingsActivity.this, R.string.saved_cleared, Toast.LENGTH_SHORT).show();
                        }
                    });

                    // negative button
                    builder.setNegativeButton(R.string.button_cancel, null);

                    // show custom dialog
                    CustomDialog customDialog = builder.build();
                    customDialog.show();

                }
                return false;
            }
        });

        // sent snaps
        final Preference pref_extras_sent = findPreference("preference_extras_sent");
        pref_extras_sent.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference clicked) {
                if (pref_extras_sent.getKey().equals("preference_extras_sent")) {

                    // custom dialog preparing
                    CustomDialog.Builder builder = new CustomDialog.Builder(SettingsActivity.this);
                    builder.titleText(R.string.title_confirm_delete);
                    builder.setContent(R.string.confirm_delete_sent);

                    // positive button
                    builder.setPositiveButton(R.string.button_delete_all, new DialogClickListener() {
                        @Override
                        public void onClick() {
                            // Same filter as the saved-snaps handler but over the Sent subfolder,
                            // which the saved-snaps handler leaves untouched because it does not
                            // recurse.
                            File sentDir = new File(Environment.getExternalStorageDirectory().toString() + "/SaveMySnaps/Sent");
                            File[] filearray = sentDir.listFiles();
                            if (filearray != null) {
                                for (File file : filearray) {
                                    if (file.getName().endsWith(".jpg") || file.getName().endsWith(".mp4")) {
                                        file.delete();
                                    }
                                }
                            }
                            Toast.makeText(SettingsActivity.this, R.string.sent_cleared, Toast.LENGTH_SHORT).show();
                        }
                    });

                    // negative button
                    builder.setNegativeButton(R.string.button_cancel, null);

                    // show custom dialog
                    CustomDialog customDialog = builder.build();
                    customDialog.show();

                }
                return false;
            }
        });

        // clear feed
        final Preference pref_extras_clear_feed = findPreference("preference_extras_clear_feed");
        pref_extras_clear_feed.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference clicked) {
                if (pref_extras_clear_feed.getKey().equals("preference_extras_clear_feed")) {

                    // custom dialog preparing
                    CustomDialog.Builder builder = new CustomDialog.Builder(SettingsActivity.this);
                    builder.titleText(R.string.preference_extras_clear_feed);
                    builder.setContent(R.string.clear_feed_message);

                    // positive button
                    builder.setPositiveButton(R.string.preference_extras_clear_feed, new DialogClickListener() {
                        @Override
                        public void onClick() {
                            // The feed is cleared off the UI thread by clearFeedTask, which
                            // reports the outcome with a toast when it finishes.
                            new clearFeedTask().execute();
                        }
                    });

                    // negative button
                    builder.setNegativeButton(R.string.button_cancel, null);

                    // show custom dialog
                    CustomDialog customDialog = builder.build();
                    customDialog.show();
                }
                return false;
            }
        });

        // help website link
        final Preference pref_preference_links_help = findPreference("preference_links_help");
        pref_preference_links_help.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference clicked) {
                if (pref_preference_links_help.getKey().equals("preference_links_help")) {
                    // Opens the help page in whichever app handles ACTION_VIEW for web URLs, then
                    // returns false like the other link entries.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://developer.example/savemysnaps/help"));
                    startActivity(browserIntent);
                }
                return false;
            }
        });

        // website link
        final Preference pref_preference_links_website = findPreference("preference_links_website");
        pref_preference_links_website.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference clicked) {
                if (pref_preference_links_website.getKey().equals("preference_links_website")) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW , Uri.parse("http://developer.example/"));
                    startActivity(browserIntent);
                }
                return false;
            }
        });

        // contact link
        final Preference pref_preference_links_contact = findPreference("preference_links_contact");
        pref_preference_links_contact.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference clicked) {
                if (pref_preference_links_contact.getKey().equals("preference_links_contact")) {
                    // show toast for BETA versions
                    if ((functions.getAppVersion(SettingsActivity.this).contains("ALPHA")) || (functions.getAppVersion(SettingsActivity.this).contains("BETA"))) {
                        Toast.makeText(SettingsActivity.this, "This is a BETA version. Bug reports are much appreciated!", Toast.LENGTH_LONG).show();
                    }

                    // start building message
                    String message = "";

                    // app details
                    message += "-- App Data --\n";
                    // The body is a plain-text report: an App Data block, a blank line, a Device
                    // Details block, and an empty Message section left for the user to type into.
                    message += "Username: " + settings.getString("username", "");
                    // Reads the ads flag with a default of true, so a user whose flag was never
                    // written is reported as "Ads Shown: true".
                    message += "\nAds Shown: " + settings.getBoolean("ads", true);
                    message += "\nApp Version: " + functions.getAppVersion(SettingsActivity.this);

                    // device details
                    message += "\n\n-- Device Details --";
                    message += "\nDevice: " + functions.getDeviceName();
                    message += "\nAndroid Version: " + functions.getAndroidVersion();
                    message += "\nCameras: " + functions.getCameraCount();
                    message += "\nScreen Size: " + functions.getScreenSize(SettingsActivity.this);

                    // message body
                    message += "\n\n-- Message --\n";

                    // open email activity
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    // The message/rfc822 type steers the chooser toward email apps; the recipient
                    // goes in EXTRA_EMAIL as a one-element array, the form that extra expects.
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@developer.example"});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "SaveMySnaps");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, message);
                    // If no app can take the chooser intent, the resulting
                    // ActivityNotFoundException becomes a toast instead of escaping the click
                    // handler.
                    try {
                        startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email_via)));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(SettingsActivity.this, R.string.no_email_clients, Toast.LENGTH_SHORT).show();
                    }
                }
                return false;
            }

        });

        // beta official website link
        final Preference pref_preference_links_beta = findPreference("preference_links_beta");
        pref_preference_links_beta.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference clicked) {
                if (pref_preference_links_beta.getKey().equals("preference_links_beta")) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://developer.example/savemysnaps/beta/"));
                    startActivity(browserIntent);
                }
                return false;
            }
        });

        // ads
        final longClickPreference pref_extras_advertisements = (longClickPreference)findPreference("preference_extras_advertisements");
        pref_extras_advertisements.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference clicked) {
                if (pref_extras_advertisements.getKey().equals("preference_extras_advertisements")) {
                    // Runs removeAds, which shows a progress dialog, then checks for or buys the
                    // ads add-on off the UI thread.
                    new removeAds().execute("");
                }
                return false;
            }
        });
        // Disabled when session.adsEnabled() returns false, evaluated once when the screen is
        // created; the two code entries below use the same check.
        if (!session.adsEnabled()) {
            pref_extras_advertisements.setEnabled(false);
        }

        // ads code
        final Preference pref_extras_advertisements_code = findPreference("preference_extras_advertisements_code");
        final Preference adsCodeTarget = pref_extras_advertisements_code;
        pref_extras_advertisements_code.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference clicked) {
                if (adsCodeTarget.getKey().equals("preference_extras_advertisements_code")) {
                    LayoutInflater li = LayoutInflater.from(SettingsActivity.this);
                    View promptsView = li.inflate(R.layout.dialog_ads_code, null);

                    // The layout supplies its own buttons instead of the builder's positive and
                    // negative buttons, so closing the dialog has to go through mCodeDialog.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
                    alertDialogBuilder.setView(promptsView);
                    // Cancelable, so the back key closes the dialog without sending anything.
                    alertDialogBuilder.setCancelable(true);

                    Button leftButton = (Button) promptsView.findViewById(R.id.leftButton);
                    Button rightButton = (Button) promptsView.findViewById(R.id.rightButton);
                    final EditText codeText = (EditText) promptsView.findViewById(R.id.codeText);

                    // set button text
                    leftButton.setText(R.string.button_cancel);
                    rightButton.setText(R.string.button_ok);

                    leftButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // mCodeDialog is read when the button is clicked, not when this
                            // listener is created, so it already refers to the dialog assigned
                            // further down.
                            mCodeDialog.dismiss();
                        }
                    });

                    // The code text is copied into a String before the task starts, so later edits
                    // to the field can't change what is sent.
                    rightButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An empty field keeps the dialog open with a prompt; a single space
                            // counts as non-empty and is sent as typed.
                            if (codeText.getText().toString().equals("")) {
                                Toast.makeText(SettingsActivity.this, R.string.ads_code_required, Toast.LENGTH_SHORT).show();
                            } else {

                                // show please wait toast
                                Toast.makeText(SettingsActivity.this, R.string.please_wait, Toast.LENGTH_SHORT).show();

                                // send code verification to server in background and get response
                                new adsCodeTask(codeText.getText().toString()).execute();

                                // dismiss dialog
                                mCodeDialog.dismiss();
                            }
                        }
                    });

                    // create alert dialog
                    mCodeDialog = alertDialogBuilder.create();

                    // show it
                    mCodeDialog.show();
                }
                return false;
            }
        });
        if (!session.adsEnabled()) {
            pref_extras_advertisements_code.setEnabled(false);
        }

        // ads code giveaway
        final Preference pref_extras_advertisements_code_giveaway = findPreference("preference_extras_advertisements_code_giveaway");
        final Preference giveawayTarget = pref_extras_advertisements_code_giveaway;
        pref_extras_advertisements_code_giveaway.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference clicked) {
                if (giveawayTarget.getKey().equals("preference_extras_advertisements_code_giveaway")) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW , Uri.parse("http://developer.example/savemysnaps/adfree/"));
                    startActivity(browserIntent);
                }
                return false;
            }
        });
        if (!session.adsEnabled()) {
            pref_extras_advertisements_code_giveaway.setEnabled(false);
        }

        // groups
        final longClickPreference pref_extras_groups = (longClickPreference)findPreference("preference_addons_groups");
        pref_extras_groups.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference clicked) {
                if (pref_extras_groups.getKey().equals("preference_addons_groups")) {
                    // Runs buyGroups, the groups counterpart of removeAds, which uses the groups
                    // SKU and request code 1001.
                    new buyGroups().execute("");
                }
                return false;
            }
        });
        // Unlike the ads entries, this entry is disabled when session.groupsFeatureEnabled()
        // returns true.
        if (session.groupsFeatureEnabled()) {
            pref_extras_groups.setEnabled(false);
        }

    }

    /**
     * Receives the result of the purchase screen launched by removeAds or buyGroups and routes it
     * by request code; any result without data, whatever its code, ends with an error toast before
     * routing, while results with data and another request code do nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // check if data is null
        if (data == null) {
            Toast.makeText(SettingsActivity.this, R.string.error_occurred, Toast.LENGTH_SHORT).show();
            return;
        }

        // In-App Billing
        if (requestCode == response_ads) {

            // get response code and json purchase data
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            // Both extras come from the billing purchase screen; a missing RESPONSE_CODE reads as
            // 0, the success value, and the outcome then depends on INAPP_PURCHASE_DATA parsing.
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

            // A resultCode other than RESULT_OK, such as the user backing out, produces no toast
            // in either branch as long as data was non-null.
            if (resultCode == RESULT_OK) {
                if (responseCode == 0) {
                    try {
                        // The purchase data is a JSON object; only its productId field is checked,
                        // and a parse failure or absent field lands in the catch below with an
                        // error toast.
                        JSONObject jo = new JSONObject(purchaseData);
                        String sku = jo.getString("productId");

                        // check if this sku is what we are after
                        if (sku.equals(Helper.removeAdsSKU)) {

                            // ads are removed
                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            // commit writes synchronously, so the flag is stored before the toast
                            // and the server backup start; this local settings variable shadows
                            // the field but reaches the same default preferences.
                            settings.edit().putBoolean("ads", false).commit();
                            Toast.makeText(SettingsActivity.this, R.string.ads_disabled, Toast.LENGTH_SHORT).show();

                            // backup remove ads addon to server
                            new backupUsername().execute();

                        }

                    } catch (Exception e) {
                        // display error toast
                        Toast.makeText(SettingsActivity.this, R.string.error_occurred, Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                } else {

                    // display ads google error toast
                    Toast.makeText(SettingsActivity.this, R.string.ads_google_error, Toast.LENGTH_SHORT).show();
                }
            }

        } else if (requestCode == response_groups) {

            // get response code and json purchase data
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

            // Mirrors the ads branch but checks Helper.groupsSKU, stores groups=true, and reports
            // a non-zero response with the generic error toast rather than the billing-specific
            // one.
            if (resultCode == RESULT_OK) {
                if (responseCode == 0) {
                    try {
                        JSONObject jo = new JSONObject(purchaseData);
                        String sku = jo.getString("productId");

                        // check if this sku is what we are after
                        if (sku.equals(Helper.groupsSKU)) {

                            // groups are enabled
                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            // Sets the same groups flag that buyGroups sets when the item is
                            // already owned, then records the add-on on the server through
                            // backupAddon.
                            settings.edit().putBoolean("groups", true).commit();
                            Toast.makeText(SettingsActivity.this, R.string.groups_enabled, Toast.LENGTH_SHORT).show();

                            // backup groups addon to server
                            new backupAddon("groups").execute();


                        }

                    } catch (Exception e) {
                        // display error toast
                        Toast.makeText(SettingsActivity.this, R.string.error_occurred, Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                } else {

                    // display error toast
                    Toast.makeText(SettingsActivity.this, R.string.error_occurred, Toast.LENGTH_SHORT).show();
                }
            }

        }

    }

    /**
     * Wraps the backupUsername method in an AsyncTask so the network call runs off the UI thread;
     * the task returns null and its onPostExecute does nothing, so the caller gets no success or
     * failure signal.
     */
    public class backupUsername extends AsyncTask<Void, Void, String> {

        backupUsername() {
        }

        @Override
        protected String doInBackground(Void... params) {
            // Inside this class the unqualified call resolves to the activity's private
            // backupUsername method, since a constructor can't be invoked by name; it is not
            // recursive.
            backupUsername();
            return null;
        }

        @Override
        protected void onPostExecute(final String result) {}
    }

    /**
     * Posts the stored username as a form-encoded body, e.g. a name "a b" becomes username=a+b; an
     * absent username is sent as an empty value.
     */
    private void backupUsername() {

        // get username
        String usernameSaved = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "");

        // build http post
        String parameters = "username=" + URLEncoder.encode(usernameSaved);

        // Any failure, from opening the connection to reading the reply, is printed and swallowed,
        // so no exception reaches the task.
        try {
            URL url = new URL("http://developer.example/savemysnaps/backup.php");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // setDoOutput enables a request body; writing to getOutputStream sends it, and the
            // writer is closed before getInputStream waits for the reply.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestMethod("POST");

            // send request
            OutputStreamWriter request = new OutputStreamWriter(connection.getOutputStream());
            request.write(parameters);
            request.flush();
            request.close();

            // build response
            InputStreamReader isr = new InputStreamReader(connection.getInputStream());
            BufferedReader reader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }

            // get response
            String response = sb.toString();

            // close streams
            isr.close();
            reader.close();

        }
        catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Task form of backupAddon, carrying the add-on name given to its constructor into the
     * background call.
     */
    public class backupAddon extends AsyncTask<Void, Void, String> {

        String addon;

        backupAddon(String addon) {
            this.addon = addon;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Resolves to the activity's backupAddon method, as in backupUsername above.
            backupAddon(addon);
            return null;
        }

        @Override
        protected void onPostExecute(final String result) {}
    }

    /**
     * Same request shape as backupUsername with an extra addon field; the username is URL-encoded
     * but the add-on name is appended as given, so passing "groups" yields
     * username=...&addon=groups.
     */
    private void backupAddon(String addon) {

        // get reference to settings
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // get username
        String usernameSaved = settings.getString("username", "");

        // build http post
        String parameters = "username=" + URLEncoder.encode(usernameSaved) + "&addon=" + addon;

        try {
            URL url = new URL("http://developer.example/savemysnaps/backup_addon.php");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestMethod("POST");

            // send request
            OutputStreamWriter request = new OutputStreamWriter(connection.getOutputStream());
            request.write(parameters);
            request.flush();
            request.close();

            // build response
            InputStreamReader isr = new InputStreamReader(connection.getInputStream());
            BufferedReader reader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }

            // get response
            String response = sb.toString();

            // close streams
            isr.close();
            reader.close();

        }
        catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Carries the code typed in the ads-code dialog into adsCode on a background thread; all user
     * feedback comes from adsCode itself through runOnUiThread.
     */
    public class adsCodeTask extends AsyncTask<Void, Void, String> {

        String code;

        adsCodeTask(String code) {
            this.code = code;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Resolves to the activity's adsCode method, not to a member of this task.
            adsCode(code);
            return null;
        }

        @Override
        protected void onPostExecute(final String result) {}
    }

    /**
     * Sends the username and the redemption code, both URL-encoded, and treats the reply as a
     * verdict: a body reading true, ignoring case, turns ads off, and any other body shows the
     * invalid-code toast.
     */
    private void adsCode(String code) {

        // get reference to settings
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // get username
        String usernameSaved = settings.getString("username", "");

        // build http post
        String parameters = "username=" + URLEncoder.encode(usernameSaved) + "&code=" + URLEncoder.encode(code);

        // Connection or read errors go to the catch below, which shows the generic error toast
        // rather than the invalid-code message.
        try {
            URL url = new URL("http://developer.example/savemysnaps/code.php");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestMethod("POST");

            // send request
            OutputStreamWriter request = new OutputStreamWriter(connection.getOutputStream());
            request.write(parameters);
            request.flush();
            request.close();

            // build response
            InputStreamReader isr = new InputStreamReader(connection.getInputStream());
            BufferedReader reader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined with no separator, unlike the backup methods, so a reply of
                // "true" followed by a newline becomes exactly "true" and passes the check; a
                // reply with surrounding spaces would not.
                sb.append(line);
            }

            // get response
            String response = sb.toString();

            // close streams
            isr.close();
            reader.close();

            // check response
            if (response.equalsIgnoreCase("true")) {
                // ads are removed
                settings.edit().putBoolean("ads", false).commit();
                // This method runs on the task's worker thread, so each toast is posted to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SettingsActivity.this, R.string.ads_disabled, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // code is invalid
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SettingsActivity.this, R.string.ads_code_invalid, Toast.LENGTH_SHORT).show();
                    }
                });
            }

        }
        catch(Exception e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(SettingsActivity.this, R.string.error_occurred, Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    /**
     * Runs the session's clearFeed call off the UI thread and shows a long toast with the outcome
     * once it returns.
     */
    public class clearFeedTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // The boolean from clearFeed passes straight through to onPostExecute as the success
            // flag.
            return session.getSnapchat().clearFeed();
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // check if the feed was cleared
            if (success) {
                Toast.makeText(SettingsActivity.this, R.string.feed_cleared, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(SettingsActivity.this, R.string.error_occurred, Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Ads add-on check and purchase, started from the advertisements entry: onPreExecute shows a
     * progress dialog, doInBackground decides a status string, and onPostExecute closes the dialog
     * and turns that status into a toast.
     */
    private class removeAds extends AsyncTask<String, String, String> {

        private Context mContext;
        private ProgressDialog dialog;

        /**
         * Returns success when the add-on is already active or already owned, process when the
         * purchase screen was launched and its outcome will arrive in onActivityResult, or an
         * error text in the remaining cases.
         */
        protected String doInBackground(String... params) {

            String status = "";

            // first check if this add-on is already enabled
            if (functions.hasAddon(SettingsActivity.this, "ads")) {

                // ads are removed
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // Reached when functions.hasAddon reports the ads add-on, so the flag is stored
                // without contacting the billing service.
                settings.edit().putBoolean("ads", false).commit();

                // ads removed successfully
                status = "success";

            } else {

                // The billing calls below run on the task's worker thread and need mService to be
                // connected already.
                try {

                    // get users owned items
                    Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
                    // The owned-items query uses billing API version 3 and the inapp item type; a
                    // RESPONSE_CODE of 0 means it succeeded and INAPP_PURCHASE_ITEM_LIST holds the
                    // owned product ids.
                    int response = ownedItems.getInt("RESPONSE_CODE");

                    // are responses are received from owned item search
                    if (response == 0) {
                        ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

                        // look through skus that we own
                        for (int i = 0; i < ownedSkus.size(); ++i) {
                            String sku = ownedSkus.get(i);
                            // A match against Helper.removeAdsSKU means the account already owns
                            // the item, so the flag is restored and the username re-posted instead
                            // of buying again.
                            if (sku.equals(Helper.removeAdsSKU)) {

                                // ads are removed
                                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                settings.edit().putBoolean("ads", false).commit();

                                // backup remove ads addon to server
                                new backupUsername().execute();

                                // ads removed successfully
                                return "success";

                            }
                        }

                        // remove ads was not found as owned so send intent to purchase
                        Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), Helper.removeAdsSKU, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
                        // getBuyIntent returns a bundle whose BUY_INTENT entry is the pending
                        // purchase screen; the fixed fifth argument is the developer payload
                        // attached to the purchase.
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        // Launching with request code response_ads is what lets onActivityResult
                        // recognise the ads purchase; the three zero arguments leave the intent's
                        // flags unchanged.
                        startIntentSenderForResult(pendingIntent.getIntentSender(),
                                response_ads, new Intent(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(),
                                Integer.valueOf(0).intValue());

                        // purchase intent sent
                        status = "process";

                    } else {

                        // unkown error
                        status = "An error occured, try again.";

                    }

                } catch (RemoteException e) {

                    // Both caught exceptions become error texts; onPostExecute distinguishes only
                    // success and process, so each of these texts ends as the generic error toast
                    // rather than being displayed.
                    e.printStackTrace();

                    // remove ads button pressed but RemoteException occurred
                    status = "RemoteException, try again.";

                } catch (IntentSender.SendIntentException e) {

                    e.printStackTrace();

                    // remove ads button pressed but SendIntentException occurred
                    status = "SendIntentException, try again.";


                }

            }

            return status;
        }

        @Override
        protected void onProgressUpdate(String... status) {
            super.onProgressUpdate(status);
            // Replaces the dialog text with the first published value, but only while the dialog
            // is showing.
            if (dialog.isShowing()) {
                dialog.setMessage(status[0]);
            }
        }

        @Override
        protected void onPostExecute(String status) {

            // dismiss progress dialog
            if (null != dialog) {
                // The dialog is dismissed before the toast, whatever the status.
                dialog.dismiss();
            }

            // process produces no toast because the purchase outcome, and its toast, come later
            // through onActivityResult; every other non-success status, e.g. "RemoteException, try
            // again.", shows the generic error.
            if (status.equals("success")) {
                Toast.makeText(getApplication(), R.string.ads_disabled, Toast.LENGTH_SHORT).show();
            } else if (!status.equals("process")) {
                Toast.makeText(getApplication(), R.string.error_occurred, Toast.LENGTH_LONG).show();
            }

        }

        /**
         * Runs on the UI thread before doInBackground, so the dialog is up while the billing query
         * runs.
         */
        protected void onPreExecute() {

            // show progress dialog
            dialog = new ProgressDialog(new ContextThemeWrapper(SettingsActivity.this, android.R.style.Theme_Holo_Light_Dialog));
            dialog.setMessage(getString(R.string.please_wait));
            // Touches outside the dialog don't close it; onPostExecute is what dismisses it.
            dialog.setCanceledOnTouchOutside(false);
            if (!dialog.isShowing()) {
                dialog.show();
            }

        }

        public removeAds() {
        }
    }

    /**
     * Groups counterpart of removeAds with the same status protocol, but it checks the groups
     * add-on, stores groups=true, records ownership through backupAddon and launches the purchase
     * with response_groups.
     */
    private class buyGroups extends AsyncTask<String, String, String> {

        private Context mContext;
        private ProgressDialog dialog;

        protected String doInBackground(String... params) {

            String status = "";

            // first check if this add-on is already enabled
            if (functions.hasAddon(SettingsActivity.this, "groups")) {

                // groups are enabled
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // Marks groups on as soon as functions.hasAddon confirms the add-on, skipping the
                // billing service.
                settings.edit().putBoolean("groups", true).commit();

                // groups enabled successfully
                status = "success";

            } else {

                try {

                    // get users owned items
                    Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
                    // Same owned-items query as removeAds; 0 means INAPP_PURCHASE_ITEM_LIST can be
                    // searched.
                    int response = ownedItems.getInt("RESPONSE_CODE");

                    // are responses are received from owned item search
                    if (response == 0) {
                        ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

                        // look through skus that we own
                        for (int i = 0; i < ownedSkus.size(); ++i) {
                            String sku = ownedSkus.get(i);
                            // Already owning Helper.groupsSKU restores the flag and re-posts the
                            // add-on instead of buying again.
                            if (sku.equals(Helper.groupsSKU)) {

                                // groups are enabled
                                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                settings.edit().putBoolean("groups", true).commit();

                                // backup groups addon to server
                                new backupAddon("groups").execute();

                                // groups enabled successfully
                                return "success";

                            }
                        }

                        // groups was not found as owned so send intent to purchase
                        Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), Helper.groupsSKU, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
                        // Purchase screen for the groups SKU, requested with the same developer
                        // payload as the ads purchase.
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        // response_groups routes the eventual result to the groups branch of
                        // onActivityResult.
                        startIntentSenderForResult(pendingIntent.getIntentSender(),
                                response_groups, new Intent(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(),
                                Integer.valueOf(0).intValue());

                        // purchase intent sent
                        status = "process";

                    } else {

                        // unkown error
                        status = "An error occured, try again.";

                    }

                } catch (RemoteException e) {

                    e.printStackTrace();

                    // groups button pressed but RemoteException occurred
                    status = "RemoteException, try again.";

                } catch (IntentSender.SendIntentException e) {

                    e.printStackTrace();

                    // groups button pressed but SendIntentException occurred
                    status = "SendIntentException, try again.";

                }

            }

            return status;
        }

        @Override
        protected void onProgressUpdate(String... status) {
            super.onProgressUpdate(status);
            if (dialog.isShowing()) {
                dialog.setMessage(status[0]);
            }
        }

        @Override
        protected void onPostExecute(String status) {

            // dismiss progress dialog
            if (null != dialog) {
                dialog.dismiss();
            }

            // As in removeAds, process stays silent and any error text becomes the generic error
            // toast.
            if (status.equals("success")) {
                Toast.makeText(getApplication(), R.string.groups_enabled, Toast.LENGTH_SHORT).show();
            } else if (!status.equals("process")) {
                Toast.makeText(getApplication(), R.string.error_occurred, Toast.LENGTH_LONG).show();
            }

        }

        /**
         * Same progress dialog as removeAds, shown before the billing query starts.
         */
        protected void onPreExecute() {

            // show progress dialog
            dialog = new ProgressDialog(new ContextThemeWrapper(SettingsActivity.this, android.R.style.Theme_Holo_Light_Dialog));
            dialog.setMessage(getString(R.string.please_wait));
            dialog.setCanceledOnTouchOutside(false);
            if (!dialog.isShowing()) {
                dialog.show();
            }

        }

        public buyGroups() {
        }
    }

}
