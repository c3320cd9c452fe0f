package de.zalvovo.app.errorreporter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Keeps a report of each uncaught (or reported) exception in the app's files dir and hands
 * uncaught ones on to the handler that was installed before.
 */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private static final String REPORT_FILE = "error_report.txt";

    private static ExceptionReporter instance;

    private final Context context;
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
}
