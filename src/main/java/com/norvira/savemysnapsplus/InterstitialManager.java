/*
 * Counts app launches in the default shared preferences and shows an interstitial on every tenth
 * call. Each call to try_display adds one to the stored "count"; when it reaches
 * LAUNCHES_UNTIL_PROMPT the count is reset to 0 and the session's interstitial is displayed. All
 * edits go through one editor that is committed at the end.
 */
package com.norvira.savemysnapsplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class InterstitialManager {

    private SessionApplication session;
    private static final int LAUNCHES_UNTIL_PROMPT = 10;

    public static void try_display(Context context, SessionApplication session) {

        SessionApplication appSession = (SessionApplication) context.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long count = prefs.getLong("count", 0) + 1;
        editor.putLong("count", count);

        Log.d("InterstitialCount", String.valueOf(count));

        // check if we should show the interstitial
        if (count >= LAUNCHES_UNTIL_PROMPT) {
            editor.putLong("count", 0);
            showInterstitial(context, appSession);
        }

        // commit the changes
        editor.commit();

    }

    public static void showInterstitial(Context context, SessionApplication session) {
        session.displayInterstitial(context);
    }

}
