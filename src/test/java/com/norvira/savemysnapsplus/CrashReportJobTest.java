/*
 * Checks that a crash on a background thread is kept as a report, offered in a dialog the next
 * time an activity registers with ExceptionReporter, mailed to the developer address when Send is
 * tapped, and then deleted so it is never offered again. Registering the application before the
 * crash and an activity after it is the order the test relies on.
 */
package com.norvira.savemysnapsplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import de.zalvovo.app.errorreporter.ExceptionReporter;

@RunWith(RobolectricTestRunner.class)
public class CrashReportJobTest {

    // job 53: a crash's report is offered when a screen next registers; Send mails it to the developer, once
    @Test
    public void savedReportIsOfferedAndSentByEmail() throws Exception {
        // Keeps the JVM's own default handler so the finally block can put it back for later
        // tests.
        Thread.UncaughtExceptionHandler jvm = Thread.getDefaultUncaughtExceptionHandler();
        // A do-nothing default handler for the duration, so the deliberate crash below does not
        // reach the JVM's handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> { });
        try {
            AppHost.up();
            Activity login = AppHost.launch();
            ExceptionReporter.register(login.getApplication());
            Thread crash = new Thread(() -> {
                throw new IllegalStateException("crashed here");
            });
            crash.start();
            // Waiting for the thread ensures the crash has been handled and the report written
            // before the activity registers.
            crash.join();
            ExceptionReporter.register(login);
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(login.getString(R.string.error_reporting_dialog_title), shadowOf(offer).getTitle());
            offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppHost.settle();
            // The started intent carries the mail intent under EXTRA_INTENT, and its extras are
            // checked from there.
            Intent mail = shadowOf(login).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertArrayEquals(new String[]{login.getString(R.string.my_email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
            assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: crashed here"));
            assertFalse(login.getFileStreamPath("error_report.txt").exists());
            // With the report file gone, registering again must show no new dialog, so the latest
            // dialog is still the first one.
            ExceptionReporter.register(login);
            assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(jvm);
        }
    }
}
