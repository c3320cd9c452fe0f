/*
 * Shows the signed-in user's own stories followed by friends' stories grouped under a header per
 * friend, in a pull-to-refresh list. onCreateView loads once from data the session already holds,
 * and the refresh menu item or a pull gesture reloads after refreshing the session. Loading runs
 * in GetDataTask: its background step builds the adapter and returns a status code, and
 * onPostExecute turns that code into the list, a login redirect or a toast. Deleting a story runs
 * in its own task and, on success, starts a full reload.
 */
package com.norvira.savemysnapsplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.habosa.javasnap.Story;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Map;

public class StoriesGroupedFragment extends SherlockFragment {

	PullToRefreshListView pullToRefreshView;
	/**
	 * Replaced on each load by GetDataTask's background step and attached to the list only after
	 * that load returns 1.
	 */
	StoriesGroupedAdapter storiesAdapter;
	AlertDialog mDeleteDialog;

	TextView nothingText;

	Activity mActivity;

	protected SessionApplication session;

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		mActivity = getActivity();
		// The cast requires the app's Application class to be SessionApplication, and all Snapchat
		// data here is read through it.
		session = (SessionApplication) mActivity.getApplication();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		PreferenceManager.getDefaultSharedPreferences(mActivity);
		boolean handled = true;

		switch (item.getItemId()) {			

		case R.id.action_refresh:
			refreshData(true);
			break;

		default:
			handled = false;
			break;
		}
		// Returning false for other items lets the host activity or other fragments handle them.
		return handled;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_stories, container, false);

		nothingText = (TextView) rootView.findViewById(R.id.nothingText);

		pullToRefreshView = (PullToRefreshListView) rootView.findViewById(R.id.pull_to_refresh_listview);		

		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshData(true);
			}

		});

		// Shown until a load returns 1; on error codes this wait text stays as it is.
		nothingText.setText(R.string.please_wait);

		// Passing false skips the connection check and the session refresh, so the first display
		// uses whatever the session already holds.
		refreshData(false);

		return rootView;
	}

	/**
	 * Starts the spinner before the task; every branch of GetDataTask.onPostExecute calls
	 * onRefreshComplete to stop it.
	 */
	public void refreshData(boolean refresh){
		pullToRefreshView.setRefreshing(true);
		new GetDataTask().execute(refresh);		
	}

	/**
	 * Status codes: 1 loaded, 2 session refresh failed without a Snapchat error (login needed), 3
	 * no connection, 4 Snapchat reported an error.
	 */
	public class GetDataTask extends AsyncTask<Boolean, Void, Integer> {

		@Override
		protected Integer doInBackground(Boolean... params) {

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mActivity);
			Boolean showsharedstories = settings.getBoolean("showsharedstories", false);

			// Only an explicit refresh touches the network; with false the lists come straight
			// from the session's current Snapchat object.
			if(params[0]){
				if (!functions.checkConnection(mActivity)){
					return 3; //not connected
				}

				if(!session.refreshSnapchat()){
					if(session.getSnapchat().wasSnapchatError()){
						return 4; //snapchat error
					} 			
					return 2; //not logged in, prompt for login
				}			
			}
			ArrayList<StoriesGroupModel> models = new ArrayList<StoriesGroupModel>();

			// My Stories
			Story[] mystories = session.getSnapchat().getMyStories();
			// The user's own stories go first, with no header model in front of them.
			if(mystories.length > 0){
				for(Story story : mystories){
					models.add(new StoriesGroupModel(story));
				}
			}			

			// Friend Stories
			Map<String, Story[]> stories = session.getSnapchat().getGroupedStories();					
			for (Map.Entry<String, Story[]> entry : stories.entrySet()) {

				String username = entry.getKey();
				Story[] userStories = entry.getValue();														

				// A header model carrying the friend's display name precedes that friend's
				// stories, and it is added even when every one of their stories is shared and
				// filtered out.
				models.add(new StoriesGroupModel(session.getDisplay(username)));

				for(Story story : userStories){
					// Shared stories appear only when the showsharedstories preference is on;
					// unshared ones are always listed.
					if(story.isShared()){
						if(showsharedstories){
							models.add(new StoriesGroupModel(story));
						}						
					} else {
						models.add(new StoriesGroupModel(story));
					}	
				}											
			}

			if(models == null)
				models = new ArrayList<StoriesGroupModel>();

			try {
				// Built off the UI thread but attached only in onPostExecute.
				storiesAdapter = new StoriesGroupedAdapter(mActivity, StoriesGroupedFragment.this, models, session);
			} catch (Exception e) {
				e.printStackTrace();
			} 			

			return 1;			
		}

		@Override
		protected void onPostExecute(Integer response) {
			// Call onRefreshComplete when the list has been refreshed
			pullToRefreshView.onRefreshComplete();

			if(response == 1){

				pullToRefreshView.setAdapter(storiesAdapter);

				// The null check covers an adapter that was never built; in that case the
				// no_stories text is shown as well.
				if(storiesAdapter == null || storiesAdapter.getCount() == 0){
					nothingText.setText(R.string.no_stories);
					nothingText.setVisibility(View.VISIBLE);
				} else {
					nothingText.setVisibility(View.INVISIBLE);
				}

			} else if(response == 2){
				// not logged in
				Toast.makeText(mActivity, R.string.login_again, Toast.LENGTH_SHORT).show();
				Intent LoginIntent = new Intent(mActivity, LoginActivity.class);
				LoginIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				mActivity.startActivity(LoginIntent);
				// Finishing the host activity after starting login means going back from the login
				// screen does not return to this list.
				mActivity.finish();
			} else if(response == 3){

				// not connected
				Toast.makeText(mActivity, R.string.connection_required, Toast.LENGTH_LONG).show();

			} else if(response == 4){

				// snapchat error
				Toast.makeText(mActivity, R.string.error_occurred_snapchat, Toast.LENGTH_LONG).show();				

			}						

		}

	}	

	/**
	 * Runs the delete off the UI thread; the list is not changed until the task reports back.
	 */
	public void deleteStory(Story story){
		new deleteStoryTask().execute(story);
	}	

	public class deleteStoryTask extends AsyncTask<Story, Void, Boolean>{

		@Override
		protected Boolean doInBackground(Story... params) {	
			Story story = params[0];
			// The library's success flag decides in onPostExecute between reloading and showing an
			// error.
			return session.getSnapchat().deleteStory(story);

		}

		@Override
		public void onPreExecute() {}

		@Override
		protected void onPostExecute(Boolean success) {

			if(success){
				// Reloads with a session refresh so the deleted story disappears; the spinner
				// started by refreshData is stopped when that load ends.
				refreshData(true);
				Toast.makeText(mActivity, R.string.story_deleted, Toast.LENGTH_SHORT).show();	 						
			} else {
				functions.showErrorOccured(mActivity);				
				// No reload happens on failure, so the spinner is stopped here directly.
				pullToRefreshView.onRefreshComplete();
			}			

		}				
	}
}
