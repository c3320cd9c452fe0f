/*
 * Registers an ExceptionReporter only when the app's version string contains "ALPHA" or "BETA".
 * Otherwise reporter stays null and reportException does nothing, so registerExceptions must run
 * first for any report to be sent.
 */
package com.norvira.savemysnapsplus;

import android.content.Context;

import de.zalvovo.app.errorreporter.ExceptionReporter;

public class CrashManager {

    static ExceptionReporter reporter;

    public static void registerExceptions(Context activity) {
        if (functions.getAppVersion(activity).contains("ALPHA") || functions.getAppVersion(activity).contains("BETA")) {
            reporter = ExceptionReporter.register(activity);
        }
    }

    public static void reportException(Thread thread, Throwable ex) {
        if (reporter != null) {
            reporter.reportException(thread, ex);
        }
    }

}
