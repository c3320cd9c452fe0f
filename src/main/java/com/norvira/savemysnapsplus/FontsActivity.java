package com.norvira.savemysnapsplus;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen listing fonts in two sections. "Available" holds fonts from functions.getFonts() that
 * have no local .ttf file yet, and "downloaded" holds the .ttf files already in the fonts folder.
 */
public class FontsActivity extends SherlockActivity {

	Context mContext;
	PullToRefreshListView pullToRefreshView;
	FontAdapter fontsAdapter;

	protected SessionApplication session;

	@Override
	public void onStart() {
		super.onStart();
		// Analytics tracking is paired with the lifecycle: started here and stopped in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
    public void onBackPressed() {
        finish();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fonts);
		
		CrashManager.registerExceptions(this);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.title_fonts);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		
		mContext = this;
		
		session = (SessionApplication) getApplication();
		LinearLayout adcontainer = (LinearLayout) findViewById(R.id.adView);
		functions.setupActivityAd(FontsActivity.this, adcontainer);
		
		// pull to refresh stuff
		pullToRefreshView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshFonts();
			}
		});
		
		// show the refreshing header and load the font list in the background
		pullToRefreshView.setRefreshing(true);
		// The first load passes false, so the list is built without a connection check.
		// Pull-to-refresh passes true and needs a connection.
		new GetDataTask(mContext).execute(false);

	}

	public void refreshFonts(){
		// set the refreshing header
		pullToRefreshView.setRefreshing(true);
		// fetching data in the background
		new GetDataTask(mContext).execute(true);
	}

	public void createFontList(Context context){

		File fontsfolder = new File(Environment.getExternalStorageDirectory().toString()+"/SaveMySnaps/Fonts");
		// This is null when the folder does not exist yet; the downloaded section then stays
		// empty.
		String[] fontfiles = fontsfolder.list();

		final ArrayList<FontModel> models = new ArrayList<FontModel>();
		
		models.add(new FontModel(getString(R.string.available_fonts)));

		try {
			JSONArray fontsArray = new JSONArray(functions.getFonts());
			for(int i = 0; i < fontsArray.length(); i++) {
			    JSONObject jsonObject = fontsArray.getJSONObject(i);
			    String name = jsonObject.getString("name");
	        	String url = jsonObject.getString("url");
	        	
	        	// A font whose name.ttf already exists is left out here and listed under
	        	// downloaded instead, so it appears in one section only.
	        	File checkFont = new File(fontsfolder, name + ".ttf");
	        	if(checkFont.exists() == false){
	        		models.add(new FontModel(name, url, false));
	        	}
			}
		} catch (JSONException e) {
			// On a parse error the rows added so far are kept, and the downloaded section is still
			// built.
			e.printStackTrace();
		}

		models.add(new FontModel(getString(R.string.downloaded_fonts)));

		// the folder may not exist yet
		if(fontfiles != null){
			for(String f : fontfiles){
				if(f.endsWith(".ttf")){
					String name = f.replace(".ttf", "");

					// now create a file so we can get it's absolute path to be passed with FontModel
					File file = new File(fontsfolder, f);
					models.add(new FontModel(name, file.getAbsolutePath(), true));
				}
			}
		}

		// The adapter is built on the background thread and attached to the list only in
		// onPostExecute, when the result is 1.
		fontsAdapter = new FontAdapter(context, models);
		
	}
	
	public class GetDataTask extends AsyncTask<Boolean, Void, Integer> {
		
		private Context context;
		
		private GetDataTask(Context context)
		{
			this.context = context;
		}

		// once the data is refreshed completely
		@Override
		protected void onPostExecute(Integer response) {

			// Call onRefreshComplete when the list has been refreshed.
			pullToRefreshView.onRefreshComplete();

			// Result codes: 1 shows the new list, 2 shows a connection message, 3 shows an error,
			// and anything else changes nothing.
			if(response == 1){
				// we now have a new list to display
				pullToRefreshView.setAdapter(fontsAdapter);
			}else if(response == 2){
				// connection is required
				Toast.makeText(mContext, R.string.connection_required, Toast.LENGTH_LONG).show();
			}else if(response == 3){
				// error occured
				Toast.makeText(mContext, R.string.error_occurred, Toast.LENGTH_LONG).show();
			}
			
		}

		@Override
		protected Integer doInBackground(Boolean... params) {

			Integer result = 0;

			// True means a user refresh, which requires a connection; otherwise the list is built
			// straight away.
			if(params[0] == true){
				// should check if online
				if(functions.checkConnection(mContext) != true){
					// no connection
					result = 2;
				}else{
					// get fonts data
					createFontList(mContext);
					result = 1;
				}
			}else{
				// build the font list without checking the connection
				createFontList(mContext);
				result = 1;
			}
			
			return result;
			
		}
		
	}
	
}
