/*
 * Shows a pull-to-refresh friends list split into best friends, recent friends and all friends,
 * and offers adding a friend by username. onCreate stores the activity and session, onCreateView
 * finds the list view, and onActivityCreated hooks pull gestures and starts a first refresh from
 * cached data. refreshData runs GetDataTask, which may re-fetch the session and then calls
 * createFriendList. That method builds the header and friend rows and posts adapter creation to
 * the UI thread, and onPostExecute then attaches the adapter. A successful addFriendTask forces
 * another refresh.
 */
package com.norvira.savemysnapsplus;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norvira.AndroidLDialog.CustomTextDialog;
import com.norvira.AndroidLDialog.TextDialogClickListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

public class FriendsFragment extends SherlockFragment {
	
	Activity mActivity;
	FriendAdapter friendsAdapter;
	PullToRefreshListView pullToRefreshView;
	View rootView;
	
	protected SessionApplication session;

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		// Taken in onCreate, so the activity and session are ready before the menu, the dialog or
		// either task uses them.
		mActivity = getActivity();
		session = (SessionApplication) mActivity.getApplication();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
	    switch (item.getItemId()) {
	        case R.id.action_add:
	        			final CustomTextDialog.Builder builder = new CustomTextDialog.Builder(mActivity);
	        		    builder.titleText(R.string.action_add_friend);
	        		    builder.setContentHintString(R.string.username_of_friend);
	        		    builder.setPositiveButton(R.string.button_add, new TextDialogClickListener() {
	        		      @Override
	        		      public void onClick(String username) {
			  					// Only an exactly empty name is rejected; anything else is passed
			  					// on as typed.
			  					if(username.equals("")){
			  						Toast.makeText(mActivity, R.string.friend_username_required, Toast.LENGTH_SHORT).show();
	        			    	}else{
	        			    		Toast.makeText(mActivity, R.string.adding_friend, Toast.LENGTH_SHORT).show();
	        			    		new addFriendTask().execute(username);
	        			    	}
	        		      }
	        		    });
	        		    builder.setNegativeButton(R.string.button_cancel, null);
	        		    CustomTextDialog customDialog = builder.build();
	        		    customDialog.show();
	        break;
	    case R.id.action_refresh:
	    	refreshData(true);
	        break;
	    default:
	    	handled = false;
	        break;
	    }
	    return handled;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		View rootView = inflater.inflate(
                R.layout.fragment_friends, container, false);
		pullToRefreshView = (PullToRefreshListView) rootView.findViewById(R.id.pull_to_refresh_listview);
		return rootView;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Set a listener to be invoked when the list should be refreshed.
        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            	refreshData(true);
            }
        });
        
        // do the initial refresh
    	refreshData(false);
        
    }
	
	/**
	 * force true checks connectivity and refreshes the session before rebuilding; false rebuilds
	 * from what the session already holds.
	 */
	public void refreshData(boolean force) {		
		pullToRefreshView.setRefreshing(true);
		new GetDataTask().execute(force);
	}
	
	// class to add a friend in the background
	public class addFriendTask extends AsyncTask<String, Void, Boolean> {
					
			 	@Override
			    protected void onPostExecute(Boolean result) {
			 		if(result){
						refreshData(true);
					   	Toast.makeText(mActivity, R.string.friend_added, Toast.LENGTH_SHORT).show();
					}else{
						// On failure the indicator is stopped as well, since no refresh follows.
						functions.showErrorOccured(mActivity);
					   	pullToRefreshView.onRefreshComplete();
					}
			    }

				@Override
				protected Boolean doInBackground(String... params) {
					String friend = params[0];
						return session.getSnapchat().addFriend(friend);
				}
		}
	
	// class to refresh data in background
	public class GetDataTask extends AsyncTask<Boolean, Void, Integer> {
					
			 	@Override
			    protected void onPostExecute(Integer result) {
			 		pullToRefreshView.onRefreshComplete();
			 		// 1 list rebuilt, 2 login needed, 3 no connection, 4 Snapchat error; the
			 		// indicator is cleared first for every code.
			 		if(result == 1){
			 			// Attaches whatever the Runnable from createFriendList last assigned; if
			 			// building the adapter failed, the previous adapter stays.
			 			pullToRefreshView.setAdapter(friendsAdapter);
			 		}else if(result == 2){
			 			Toast.makeText(mActivity, R.string.login_again, Toast.LENGTH_SHORT).show();
			 			Intent LoginIntent = new Intent(mActivity, LoginActivity.class);
			    	    LoginIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			    	    mActivity.startActivity(LoginIntent);
			    	    // Finishing the host activity closes this screen after starting login.
			    	    mActivity.finish();
			 		}else if(result == 3){
			 			Toast.makeText(mActivity, R.string.connection_required, Toast.LENGTH_LONG).show();
			 		}else if(result == 4){
			 			Toast.makeText(mActivity, R.string.error_occurred_snapchat, Toast.LENGTH_LONG).show();
			 		}
			    }

				@Override
				protected Integer doInBackground(Boolean... params) {
					Integer resultCode;
					Boolean force = params[0];
					// Example: force true with no connection yields 3; a failed refresh yields 4
					// when the client's error flag is set and 2 otherwise.
					if(force){
						if(!functions.checkConnection(mActivity)){
							resultCode = 3;
						}else{
							boolean login_status = session.refreshSnapchat();
							if(login_status){
								createFriendList(mActivity);
								resultCode = 1;
							}else if(session.getSnapchat().wasSnapchatError()){
								resultCode = 4;
							}else{
								resultCode = 2;
							}
						}
					}else{
					    createFriendList(mActivity);
					    resultCode = 1;
					}
					return resultCode;
				}
		}
	
	public void createFriendList(final Activity activity) {
		
		session.processFriends();
		// bests and recents are listed in the order returned and are not removed from the sorted
		// section, so a user can appear under more than one header.
		String[] bests = session.getSnapchat().getBests();
		String[] recents = session.getSnapchat().getRecents();
		FriendComparator comparator = new FriendComparator();
		Map<String,String> unsortedMap = session.getInverseFriendsMap();
		// Sorted ignoring case; keys that differ only in case, such as "Sam" and "sam", stay two
		// entries.
		Map<String,String> sortedMap = new TreeMap<String,String>(comparator );
		// putAll re-orders entries with FriendComparator; a key that compares equal to an existing
		// one replaces its value, and the comparator's tie-break limits that to identical strings.
		sortedMap.putAll(unsortedMap);
		ArrayList<FriendModel> models = new ArrayList<FriendModel>();
		// Rows follow a fixed order: title, bests, title, recents, title, sorted friends; the
		// single-string models carry the section titles.
		models.add(new FriendModel(mActivity.getString(R.string.best_friends)));
		for(String s:bests){
			// getDisplay gives the name shown next to each username.
			String display = session.getDisplay(s);
			models.add(new FriendModel(s, display));
		}
		models.add(new FriendModel(mActivity.getString(R.string.recent_friends)));
		for(String s:recents){
			String display = session.getDisplay(s);
			models.add(new FriendModel(s, display));
		}
		models.add(new FriendModel(mActivity.getString(R.string.title_friends)));
		for(Map.Entry<String, String> m : sortedMap.entrySet()){
			// Keys are display names, values are usernames.
			models.add(new FriendModel(m.getValue(), m.getKey()));
		}
		if(models == null)
			models = new ArrayList<FriendModel>();

		final ArrayList<FriendModel> finalModels = models;
        
        // update UI
		if (finalModels != null) {
			try {
				if(session != null){
					activity.runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                    	try{
	                    		// Built on the UI thread; friendsAdapter only changes when this
	                    		// Runnable runs.
	                    		friendsAdapter = new FriendAdapter(mActivity, FriendsFragment.this, finalModels, session);
	                    	}catch(Throwable e){
	                    		e.printStackTrace();
	                    	}
	                        
	                    }
	                });
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	
    }
	
	/**
	 * Orders strings ignoring case and breaks ties with case-sensitive compareTo. Example: "alice"
	 * comes before "Bob" because a precedes b; "Sam" and "sam" tie, then 'S' (83) minus 's' (115)
	 * is negative, so "Sam" comes first.
	 */
	class FriendComparator implements Comparator<Object> {
	    public int compare(Object o1, Object o2) {
	    String object1 = (String) o1;
	    String object2 = (String) o2;

	    if(object1.compareToIgnoreCase(object2) < 0)
	        return -1;
	    else if(object1.compareToIgnoreCase(object2) > 0)
	        return 1;
	    else
	        return object1.compareTo(object2);
	    }
	}
}
