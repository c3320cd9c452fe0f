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
import com.norvira.AndroidLDialog.CustomDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

/**
 * Shows the user's own stories first, then friends' stories newest first. Shared stories appear
 * only when the showsharedstories preference is on.
 */
public class StoriesFragment extends SherlockFragment {
	Activity mActivity;
	protected SessionApplication session;
	StorieslistviewAdapter<StoriesFragment> storiesAdapter;
	PullToRefreshListView pullToRefreshView;
	AlertDialog mDeleteDialog;
	TextView nothingText;
	
	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		
		// get activity
		mActivity = getActivity();
		// get session
		session = (SessionApplication) mActivity.getApplication();
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
				
		// get default preferences
		PreferenceManager.getDefaultSharedPreferences(mActivity);
		
        switch (item.getItemId()) {
        	case R.id.action_refresh:
        		refreshData(true);
        		return true;
        	default:
        		break;
        }

        return false;
	}	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_stories, container, false);
		
		// textview to show status
		nothingText = (TextView) rootView.findViewById(R.id.nothingText);
		// pull to refresh listview
		pullToRefreshView = (PullToRefreshListView) rootView.findViewById(R.id.pull_to_refresh_listview);
		// refresh listener
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
		    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshData(true);
		    }
		});
				
		nothingText.setText(R.string.please_wait);
		
		// now parse the Stories
		refreshData(false);
		
        return rootView;
    }
	
	/**
	 * Unlike the snaps list, this does not cancel notifications.
	 */
	public void refreshData(boolean refresh){
		
		// set refreshing to true
		pullToRefreshView.setRefreshing(true);
		
		// start get Stories task
		new GetDataTask().execute(refresh);
		
	}

	/**
	 * Deleting happens on a background task. On success the list reloads from the network.
	 */
	public void deleteStory(Story story){
		new deleteStoryTask().execute(story);
	}
	
	// sorts stories by timestamp, newest first
	class StoryComparator implements Comparator<Object> {
	      public int compare(Object obj1, Object obj2) {
	    	  
	    	  Story object1 = (Story)obj1;
	    	  Story object2 = (Story)obj2;
	    	  
	    	  if(object2.getTimestamp() < object1.getTimestamp()){
	    		  return -1;
	    	  }else if(object2.getTimestamp() > object1.getTimestamp()){
	    		  return 1;
	    	  }else{
	    		  return 0;
	    	  }
	    	  
	      }
	}
	
	public class deleteStoryTask extends AsyncTask<Story, Void, Boolean> {
		
		@Override
		public void onPreExecute(){
			
		}
		 
		@Override
        protected Boolean doInBackground(Story... args) {
			
			// Only the first story is deleted. Any further arguments are ignored.
			Story story = args[0];
			
			// delete story in background
			return session.getSnapchat().deleteStory(story);
		
		}
				
		@Override
        protected void onPostExecute(Boolean success)  {
			
			if(success){
				// refresh listview again
				refreshData(true);
				// tell user the story has been deleted
				Toast.makeText(mActivity, R.string.story_deleted, Toast.LENGTH_SHORT).show();
			}else{
			
				// there was an error with snapchat
				CustomDialog.Builder builder = new CustomDialog.Builder(mActivity);
				builder.titleText(R.string.title_error_occured);
				builder.setContent(R.string.try_again_later);
				builder.setPositiveButton(R.string.button_ok, null);
				CustomDialog customDialog = builder.build();
				// This path ends the refresh spinner right after the dialog. On success,
				// refreshData starts a new load, and that load's onPostExecute ends the spinner.
				customDialog.show();
				
				// Call onRefreshComplete when the list has been refreshed.
				pullToRefreshView.onRefreshComplete();
	        	
			}
			
		}
	}
	
	public class GetDataTask extends AsyncTask<Boolean, Void, Integer> {
    
    	@Override
        protected Integer doInBackground(Boolean... param) {
    		
    		// get default preferences
    		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
    		// Read once per load, so a change to the setting shows up on the next refresh.
    		Boolean showShared = sharedPreferences.getBoolean("showsharedstories", false);
    		
    		boolean refresh = param[0];
    		// 1 = successful
    		// 2 = session error
    		// 3 = no internet connection
    		// 4 = snapchat error
    		
    		Integer status = 1;
    		
    		// true checks the connection and refreshes the session first. false builds the list
    		// from what the session already holds.
    		if(refresh){
    			// check connection
    			boolean hasConnection = functions.checkConnection(mActivity);
    			if(hasConnection){
    				// refresh snapchat session
    				boolean refreshed = session.refreshSnapchat();
    				if(refreshed){
    					
    					// get my and friend stories from fresh session
    					Story[] mystories = session.getSnapchat().getMyStories();
    					ArrayList<Story> list = new ArrayList<Story>();
    					ArrayList<Story> mylist = new ArrayList<Story>();
    					
    					// stories grouped into sub arrays by username
    					Map<String, Story[]> groupedUserStories;
    					// The username keys are not used. All users' stories go into one list and
    					// are sorted together, so per-user grouping is lost.
    					groupedUserStories = session.getSnapchat().getGroupedStories();
    					
    					for(Map.Entry<String, Story[]> entry : groupedUserStories.entrySet()) {
    						Story[] userStories = entry.getValue();
    						for (Story mStory : userStories) {
								// Shared stories are kept only when showShared is true. Non-shared
								// stories are always kept.
								if(mStory.isShared()){
									if(showShared){
										list.add(mStory);
									}									
								}else{
									list.add(mStory);
								}								
    						}
    					}
    					
    					// sort array by timestamp
    					Collections.sort(list, new StoryComparator());
    					
    					// Own stories keep the order getMyStories returns and are not sorted.
    					for (Story mStory : mystories) {
    						mylist.add(mStory);
    					}
    					
    					// Own stories come first.
    					mylist.addAll(list);
    					
    					// create adapter to show array of stories
    					storiesAdapter = new StorieslistviewAdapter<StoriesFragment>(mActivity, mylist, session, getView(), StoriesFragment.this);
    				
    				}else{
    					// check if the problem is due to snapchat error
    					boolean snapchatError = session.getSnapchat().wasSnapchatError();
    					// This separates a service failure (4) from a rejected session (2). Code 2
    					// sends the user to log in.
    					if(snapchatError){
    						// snapchat error
    						status = 4;
    					}else{
    						// session error
    						status = 2;
    					}
    				}
    			}else{
    				// no internet connection
    				status = 3;
    			}
    		}
    		else{
				// get Stories from current session
   				Story[] mystories = session.getSnapchat().getMyStories();
				// Same filtering and ordering as the refresh branch. Keep the two in step when
				// changing either.
				ArrayList<Story> list = new ArrayList<Story>();
				ArrayList<Story> mylist = new ArrayList<Story>();
				
				// stories grouped into sub arrays by username
				Map<String, Story[]> groupedUserStories;
				groupedUserStories = session.getSnapchat().getGroupedStories();
				
				for(Map.Entry<String, Story[]> entry : groupedUserStories.entrySet()) {
					Story[] userStories = entry.getValue();
					for (Story mStory : userStories) {
						if(mStory.isShared()){
							if(showShared){
								list.add(mStory);
							}									
						}else{
							list.add(mStory);
						}								
					}
				}
				
				// sort array by timestamp
				Collections.sort(list, new StoryComparator());
				
				for (Story mStory : mystories) {
					mylist.add(mStory);
				}
				
				mylist.addAll(list);
				
				// create adapter to show array of stories
				storiesAdapter = new StorieslistviewAdapter<StoriesFragment>(mActivity, mylist, session, getView(), StoriesFragment.this);
    		}
    		
            return status;
        }

        @Override
        protected void onPostExecute(Integer response) {
            
        	// msg numbers
        	// 1 = Stories success
        	// 2 = session error
        	// 3 = no internet connection
        	// 4 = snapchat error
            
            // Call onRefreshComplete when the list has been refreshed.
        	pullToRefreshView.onRefreshComplete();
        	
        	// Only success replaces the adapter. For any other code the list keeps its current
        	// rows.
        	if(response == 1){
        		
        		// set adapter to list listview
        		pullToRefreshView.setAdapter(storiesAdapter);
        		
        		// show notice if there isn't any Stories to show
    			if(storiesAdapter == null || storiesAdapter.getCount() == 0){
    				nothingText.setText(R.string.no_stories);
    				nothingText.setVisibility(View.VISIBLE);
    			}else{
    				nothingText.setVisibility(View.INVISIBLE);
				}
        		
			}else if(response == 2){
				
				// activate login intent
				Toast.makeText(mActivity, R.string.login_again, Toast.LENGTH_SHORT).show();
				Intent LoginIntent = new Intent(mActivity, com.norvira.savemysnapsplus.LoginActivity.class);
				LoginIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				mActivity.startActivity(LoginIntent);
				// The activity is finished so that Back from the login screen does not return to
				// this list.
				mActivity.finish(); // finish current activity
				
			} else if(response == 3){
				
				// no internet connection
				Toast.makeText(mActivity, R.string.connection_required, Toast.LENGTH_LONG).show();
				
			} else if(response == 4){
				
				// snapchat error
				Toast.makeText(mActivity, R.string.error_occurred_snapchat, Toast.LENGTH_LONG).show();

			} 
        	
        }
	}
		
}
