/*
 * Installs itself as the process's default uncaught-exception handler and remembers the handler it
 * replaces, so a crash first appends a report and then goes on to that handler. Reports build up
 * in one private file until an activity calls register again. That call reads the file, shows a
 * send-or-cancel dialog, and deletes the file on either answer. Sending opens an e-mail chooser
 * with the report as its body.
 */
package de.zalvovo.app.errorreporter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Keeps a report of each uncaught (or reported) exception in the app's files dir and hands
 * uncaught ones on to the handler that was installed before. A screen that registers offers
 * the saved report to be sent by e-mail.
 */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    /**
     * The same name is used to write reports (openFileOutput) and to find them again
     * (getFileStreamPath), both in the app's private files dir.
     */
    private static final String REPORT_FILE = "error_report.txt";

    /**
     * Set only once, inside the synchronized register, so a second call never installs a second
     * handler.
     */
    private static ExceptionReporter instance;

    private final Context context;
    /**
     * The handler that was the default before install; it may be null.
     */
    private final Thread.UncaughtExceptionHandler previousHandler;

    private ExceptionReporter(Context context, Thread.UncaughtExceptionHandler previousHandler) {
        this.context = context;
        this.previousHandler = previousHandler;
    }

    /**
     * Installs the reporter once per process; later calls return the same reporter. Given an
     * activity, it asks whether to send the saved report, if there is one; either answer deletes it.
     */
    public static synchronized ExceptionReporter register(Context context) {
        if (instance == null) {
            // The application context is kept because the reporter lives for the whole process.
            // The previous handler is read before the new one is set, so the chain stays intact.
            instance = new ExceptionReporter(context.getApplicationContext(), Thread.getDefaultUncaughtExceptionHandler());
            Thread.setDefaultUncaughtExceptionHandler(instance);
        }
        final File saved = context.getFileStreamPath(REPORT_FILE);
        if (context instanceof Activity && saved.exists()) {
            final Activity activity = (Activity) context;
            // The buffer is sized from the file's length, and readFully fills it completely or
            // throws.
            final byte[] report = new byte[(int) saved.length()];
            try {
                DataInputStream in = new DataInputStream(new FileInputStream(saved));
                in.readFully(report);
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The file is deleted before the answer is checked, so Cancel clears it too;
                    // the e-mail uses the bytes read earlier.
                    saved.delete();
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        Intent mail = new Intent(Intent.ACTION_SEND);
                        mail.setType("message/rfc822");
                        mail.putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getString(R.string.my_email)});
                        mail.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.error_reporting_dialog_title));
                        mail.putExtra(Intent.EXTRA_TEXT, new String(report));
                        try {
                            activity.startActivity(Intent.createChooser(mail, activity.getString(R.string.send_email_via)));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(activity, R.string.no_email_clients, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            };
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.error_reporting_dialog_title)
                    .setMessage(R.string.error_reporting_dialog_message)
                    .setPositiveButton(R.string.error_reporting_button_send, answer)
                    .setNegativeButton(R.string.error_reporting_button_cancel, answer)
                    .show();
        }
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The report is written first, so it is on disk before the earlier handler runs.
        reportException(thread, ex);
        // With no earlier handler, nothing more is done here.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * Keeps a report of the exception; the app goes on.
     */
    public void reportException(Thread thread, Throwable ex) {
        StringWriter stackTrace = new StringWriter();
        ex.printStackTrace(new PrintWriter(stackTrace));

        String report = "-- Crash Report --\n";
        report += "Date: " + new Date();
        // A direct call with a null thread gives an empty thread name.
        report += "\nThread: " + (thread != null ? thread.getName() : "");
        report += "\nApp Version: " + getAppVersion();
        report += "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL;
        report += "\nAndroid Version: " + Build.VERSION.RELEASE;
        report += "\n\n" + stackTrace + "\n";

        try {
            // MODE_APPEND adds to the file, so two crashes before the next register come out as
            // one text with two reports.
            FileOutputStream out = context.openFileOutput(REPORT_FILE, Context.MODE_APPEND);
            out.write(report.getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
