/*
 * Shows a list of news items fetched as a JSON array from a fixed address. onCreate puts a wait
 * message in nothingText and starts getNewsTask. Its doInBackground turns each array element into
 * a map with "title" and "content" keys. Its onPostExecute, on the UI thread, stores the item
 * count and binds the maps to the list. nothingText serves as both the wait and the empty message,
 * and is hidden only when at least one item arrives. onStart and onStop report the activity to
 * EasyTracker.
 */
package com.norvira.savemysnapsplus;

import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the news from the maker's site, a JSON array of {"title", "content"} objects, and keeps
 * the number of news seen under the "lastnewscount" preference.
 */
public class NewsActivity extends SherlockActivity {

    /**
     * Read once per onCreate; the body must be UTF-8 text holding a JSON array, or the task ends
     * with the no-news message.
     */
    private static final String NEWS_URL = "http://developer.example/savemysnaps/news.php";

    ListView listView;
    TextView nothingText;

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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        CrashManager.registerExceptions(this);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.title_news);
        actionBar.setDisplayShowHomeEnabled(false);

        listView = (ListView) findViewById(R.id.listView);
        nothingText = (TextView) findViewById(R.id.nothingText);
        nothingText.setText(R.string.please_wait);

        new getNewsTask().execute();
    }

    /**
     * Runs the download off the UI thread. A null result stands for any exception while fetching
     * or parsing. It differs from an empty array only in that the count preference is left
     * unchanged.
     */
    private class getNewsTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
            // null when the news could not be fetched or read
            try {
                JSONArray array = new JSONArray(new String(functions.getBytes(NEWS_URL), "UTF-8"));
                ArrayList<HashMap<String, String>> news = new ArrayList<HashMap<String, String>>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    HashMap<String, String> row = new HashMap<String, String>();
                    // optString gives an empty string for a missing key, so an object without
                    // title or content still becomes a row instead of failing the whole list.
                    row.put("title", item.optString("title"));
                    row.put("content", item.optString("content"));
                    news.add(row);
                }
                return news;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> news) {
            if (news != null) {
                // Written even for zero, so an empty array resets the stored count to 0; commit
                // writes synchronously on the UI thread.
                PreferenceManager.getDefaultSharedPreferences(NewsActivity.this).edit().putInt("lastnewscount", news.size()).commit();
            }
            if (news == null || news.isEmpty()) {
                nothingText.setText(R.string.no_news);
                return;
            }
            nothingText.setVisibility(View.GONE);
            // The key and view-id arrays pair by index: "title" fills headerText and "content"
            // fills contentText in each news_list_item row.
            listView.setAdapter(new SimpleAdapter(NewsActivity.this, news, R.layout.news_list_item,
                    new String[]{"title", "content"}, new int[]{R.id.headerText, R.id.contentText}));
        }

    }

}
