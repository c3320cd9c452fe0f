/*
 * Counts app launches in default shared preferences and, once the count reaches the threshold,
 * shows a rating dialog built with CustomDialog. app_launched is the entry point. It passes its
 * preferences editor into showRateDialog, so the dialog's buttons write the "dontshowagain" flag
 * through that same editor. Either button sets the flag, and after that app_launched returns at
 * once and stops counting.
 */
package com.norvira.savemysnapsplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norvira.AndroidLDialog.CustomDialog;
import com.norvira.AndroidLDialog.DialogClickListener;

public class AppRater {
    /**
     * Compared with >=, so the dialog first appears on the 100th counted launch and again on every
     * later launch until one of its buttons is pressed.
     */
    private final static int LAUNCHES_UNTIL_PROMPT = 100;
    static private AlertDialog alertDialog;


    public static void app_launched(Context mContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (prefs.getBoolean("dontshowagain", false) == true) { return ; }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        Log.d("RateLaunchCount", String.valueOf(launch_count));
        editor.putLong("launch_count", launch_count);

        // Prompt once enough launches have been counted
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {

            showRateDialog(mContext, editor);

        }

        // Commits the new count right after show() returns, before any button press; each button
        // listener commits again when it is tapped.
        editor.commit();
    }

    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
        CustomDialog.Builder builder = new CustomDialog.Builder(mContext);

        builder.titleText(R.string.title_rate);

        // The "$1" placeholder in the rating message is replaced with the app's version string.
        builder.setContent(mContext.getString(R.string.rate_message).replace("$1", functions.getAppVersion(mContext)));

        // Accept button listener.
        DialogClickListener onPositiveButton = new DialogClickListener() {

                public void onClick() {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                    // Besides setting the flag, the accept button opens the app's store details
                    // page through a market URI.
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.savemysnapsplus")));
                }
        };
        builder.setPositiveButton(R.string.button_leave_review, onPositiveButton);


        // Cancel button listener.
        DialogClickListener onNegativeButton = new DialogClickListener() {

                public void onClick() {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
        };
        builder.setNegativeButton(R.string.button_never_again, onNegativeButton);

        CustomDialog customDialog = builder.build();

        customDialog.show();
    }


}
