package de.zalvovo.app.errorreporter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Keeps a report of each uncaught (or reported) exception in the app's files dir and hands
 * uncaught ones on to the handler that was installed before. The next time an activity
 * registers, it offers to send the kept reports by email.
 */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private static final String REPORT_FILE = "error_report.txt";
    private static final String REPORT_EMAIL = "support@developer.example";

    private static ExceptionReporter instance;

    private Context context;
    private final Thread.UncaughtExceptionHandler previousHandler;

    private ExceptionReporter(Context context, Thread.UncaughtExceptionHandler previousHandler) {
        this.context = context;
        this.previousHandler = previousHandler;
    }

    /**
     * Installs the reporter once per process; later calls return the same reporter.
     */
    public static synchronized ExceptionReporter register(Context context) {
        if (instance == null) {
            instance = new ExceptionReporter(context.getApplicationContext(), Thread.getDefaultUncaughtExceptionHandler());
            Thread.setDefaultUncaughtExceptionHandler(instance);
        }
        instance.context = context.getApplicationContext();
        if (context instanceof Activity) {
            instance.offerReport((Activity) context);
        }
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        reportException(thread, ex);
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
        report += "\nThread: " + (thread != null ? thread.getName() : "");
        report += "\nApp Version: " + getAppVersion();
        report += "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL;
        report += "\nAndroid Version: " + Build.VERSION.RELEASE;
        report += "\n\n" + stackTrace + "\n";

        try {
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

    /**
     * Asks whether to email the kept reports. Send or cancel drops them; leaving the dialog
     * any other way keeps them for the next time.
     */
    private void offerReport(final Activity activity) {
        final File file = new File(context.getFilesDir(), REPORT_FILE);
        if (!file.exists()) {
            return;
        }
        final String report;
        try {
            byte[] bytes = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            in.close();
            report = new String(bytes, 0, read, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        new AlertDialog.Builder(activity)
                .setTitle(string("error_reporting_dialog_title"))
                .setMessage(string("error_reporting_dialog_message"))
                .setPositiveButton(string("error_reporting_button_send"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        file.delete();
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("message/rfc822");
                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{REPORT_EMAIL});
                        i.putExtra(Intent.EXTRA_SUBJECT, activity.getApplicationInfo().loadLabel(activity.getPackageManager()) + " " + string("error_reporting_dialog_title"));
                        i.putExtra(Intent.EXTRA_TEXT, report);
                        try {
                            activity.startActivity(Intent.createChooser(i, string("error_reporting_button_send")));
                        } catch (ActivityNotFoundException ex) {
                            ex.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(string("error_reporting_button_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        file.delete();
                    }
                })
                .show();
    }

    // This package's R.java is an old copy of the app's whole list and its numbers don't hold,
    // so the strings are looked up by name.
    private String string(String name) {
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }
}
