package com.norvira.savemysnapsplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.habosa.javasnap.Snapchat;
import com.norvira.AndroidLDialog.CustomDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

/**
 * Static helpers shared by the screens: ads, dialogs, device details, files and the maker's host.
 */
public class functions {

    // ads

    public static void setupActivityAd(Activity activity, LinearLayout adContainer) {
        setupAd(activity, adContainer);
    }

    /**
     * Takes the fragment's root view, or the adView container itself.
     */
    public static void setupFragmentAd(Activity activity, View view) {
        setupAd(activity, view.getId() == R.id.adView ? view : view.findViewById(R.id.adView));
    }

    /**
     * Puts a banner in the container while the "ads" setting is on, and hides it otherwise. The
     * view work runs on the UI thread, since MainActivity also calls this from a timer.
     */
    private static void setupAd(final Activity activity, final View container) {
        if (container == null) {
            return;
        }
        final boolean ads = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("ads", true);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup adContainer = (ViewGroup) container;
                adContainer.removeAllViews();
                if (ads) {
                    AdView adView = new AdView(activity);
                    adView.setAdUnitId(Helper.adBannerID);
                    adView.setAdSize(AdSize.BANNER);
                    adContainer.addView(adView);
                    adContainer.setVisibility(View.VISIBLE);
                    adView.loadAd(new AdRequest.Builder().build());
                } else {
                    adContainer.setVisibility(View.GONE);
                }
            }
        });
    }

    // app and device details

    /**
     * The package's version name, or "" when it can't be read.
     */
    public static String getAppVersion(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version != null ? version : "";
        } catch (Exception e) {
            return "";
        }
    }

    public static String getDeviceName() {
        if (Build.MODEL.startsWith(Build.MANUFACTURER)) {
            return Build.MODEL;
        }
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public static int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    public static String getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    public static boolean checkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getMyUsername(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("username", "");
    }

    /**
     * A random id for file names. It holds no "_", because saved names are split at the last one.
     */
    public static String uuidString() {
        return UUID.randomUUID().toString();
    }

    // dialogs

    public static void showErrorOccured(Context context) {
        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        builder.titleText(R.string.title_error_occured);
        builder.setContent(R.string.try_again_later);
        builder.setPositiveButton(R.string.button_ok, null);
        builder.build().show();
    }

    public static void showWebFilesPopup(Activity activity) {
        CustomDialog.Builder builder = new CustomDialog.Builder(activity);
        builder.titleText(R.string.title_error_occured);
        builder.setContent(R.string.web_files);
        builder.setPositiveButton(R.string.button_ok, null);
        builder.build().show();
    }

    public static void showAbout(Activity activity) {
        CustomDialog.Builder builder = new CustomDialog.Builder(activity);
        builder.titleText(R.string.title_about);
        builder.setContent(activity.getString(R.string.app_name) + " v" + getAppVersion(activity) + "\n\n" + activity.getString(R.string.my_email));
        builder.setPositiveButton(R.string.button_ok, null);
        builder.build().show();
    }

    /**
     * Counts the feed, friends and own stories of the session, and the files in the saved and
     * sent folders, off the UI thread, then shows them.
     */
    public static void showStatistics(final SessionApplication session, final Activity activity) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                int snaps = 0, friends = 0, stories = 0;
                Snapchat snapchat = session.getSnapchat();
                if (snapchat != null) {
                    if (snapchat.getSnaps() != null) snaps = snapchat.getSnaps().length;
                    if (snapchat.getFriends() != null) friends = snapchat.getFriends().length;
                    if (snapchat.getMyStories() != null) stories = snapchat.getMyStories().length;
                }
                File saveDir = new File(Environment.getExternalStorageDirectory().toString() + "/SaveMySnaps");
                return activity.getString(R.string.statistics_string)
                        .replace("$1", String.valueOf(snaps))
                        .replace("$2", String.valueOf(friends))
                        .replace("$3", String.valueOf(stories))
                        .replace("$4", String.valueOf(countFiles(saveDir)))
                        .replace("$5", String.valueOf(countFiles(new File(saveDir, "Sent"))));
            }

            @Override
            protected void onPostExecute(String text) {
                if (activity.isFinishing()) {
                    return;
                }
                CustomDialog.Builder builder = new CustomDialog.Builder(activity);
                builder.titleText(R.string.title_statistics);
                builder.setContent(text);
                builder.setPositiveButton(R.string.button_ok, null);
                builder.build().show();
            }
        }.execute();
    }

    // plain files in dir, not in its subfolders
    private static int countFiles(File dir) {
        int count = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) count++;
            }
        }
        return count;
    }

    // files

    /**
     * Deletes the file, or the folder with all it holds.
     */
    public static void DeleteRecursive(File fileOrDirectory) {
        File[] children = fileOrDirectory.listFiles();
        if (children != null) {
            for (File child : children) {
                DeleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Asks the media scanner to index the file, so gallery apps see it.
     */
    public static void scanFile(Context context, File file) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(file));
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * The file path behind a file or content uri, or null. An http(s) uri is returned as it is, so
     * callers can turn web files away. Content with no file path of its own is copied into the
     * Cache folder first.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null || uri.getScheme() == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme.equals("http") || scheme.equals("https")) {
            return uri.toString();
        }
        if (scheme.equals("file")) {
            return uri.getPath();
        }
        if (!scheme.equals("content")) {
            return null;
        }
        try {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                if ("com.android.externalstorage.documents".equals(uri.getAuthority()) && split.length == 2 && "primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length == 2) {
                    Uri contentUri = split[0].equals("video") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    String path = queryData(context, contentUri, "_id=?", new String[]{split[1]});
                    if (path != null) return path;
                }
            }
            String path = queryData(context, uri, null, null);
            if (path != null) return path;

            // no file path: copy the content into the Cache folder
            String type = context.getContentResolver().getType(uri);
            File cacheDir = new File(Environment.getExternalStorageDirectory().toString() + "/SaveMySnaps/Cache");
            cacheDir.mkdirs();
            File file = new File(cacheDir, uuidString() + (type != null && type.startsWith("video/") ? ".mp4" : ".jpg"));
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            OutputStream out = new FileOutputStream(file);
            copyStream(in, out);
            out.close();
            in.close();
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String queryData(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            // no data column
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
    }

    // the maker's host

    /**
     * Asks the maker's host whether this username owns the add-on: a POST to check_addon.php in
     * the form of the backup posts, answered "true" or not. Any failure answers no.
     */
    public static boolean hasAddon(Context context, String addon) {
        String parameters = "username=" + URLEncoder.encode(getMyUsername(context)) + "&addon=" + addon;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://developer.example/savemysnaps/check_addon.php").openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestMethod("POST");
            OutputStream request = connection.getOutputStream();
            request.write(parameters.getBytes("UTF-8"));
            request.close();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            copyStream(in, response);
            in.close();
            return response.toString("UTF-8").trim().equalsIgnoreCase("true");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The font list from the maker's host, a JSON array of {"name", "url"}; "[]" when it can't be
     * had.
     */
    public static String getFonts() {
        byte[] data = getBytes("http://developer.example/savemysnaps/fonts.php");
        if (data == null) {
            return "[]";
        }
        try {
            return new String(data, "UTF-8");
        } catch (Exception e) {
            return "[]";
        }
    }

    /**
     * The body of a GET of url, or null on any failure.
     */
    public static byte[] getBytes(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copyStream(in, out);
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

}
