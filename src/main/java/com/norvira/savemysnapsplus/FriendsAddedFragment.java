/*
 * Shows a pull-to-refresh list of pending friend requests and of users who were added but are not
 * yet in the friends list, and lets the user add a friend by username. onActivityCreated stores
 * the activity and session, hooks pull gestures to refreshData, and starts a first refresh from
 * cached data. refreshData turns on the spinner and runs GetDataTask, whose background step may
 * re-fetch the session before createFriendList builds the rows. createFriendList posts adapter
 * creation to the UI thread, and onPostExecute either attaches that adapter or reacts to a failure
 * code. A successful addFriendTask triggers a forced refresh so the new user appears.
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
import com.habosa.javasnap.Friend;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norvira.AndroidLDialog.CustomTextDialog;
import com.norvira.AndroidLDialog.TextDialogClickListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class FriendsAddedFragment extends SherlockFragment {
	
	/**
	 * Set in onActivityCreated; the dialog, the toasts and both tasks use it, so they depend on
	 * that callback having run first.
	 */
	Activity mActivity;
	/**
	 * Assigned only inside the Runnable that createFriendList posts to the UI thread, then
	 * attached to the list by GetDataTask.onPostExecute.
	 */
	FriendAddedAdapter friendsAdapter;
	PullToRefreshListView pullToRefreshView;
	View rootView;
	
	protected SessionApplication session;

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
	}
	
	/**
	 * Returns true for the add and refresh items it handles and false for any other item.
	 */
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
			  					// An empty name only shows a toast; any other text, including
			  					// spaces, goes to addFriendTask exactly as typed.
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
	
	/**
	 * Starts the same background add as the dialog, but without the empty-name check, so the
	 * caller must pass a usable username.
	 */
	public void addFriend(String username){
		  		new addFriendTask().execute(username);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		View rootView = inflater.inflate(
                R.layout.fragment_friends_added, container, false);
		// Kept in a field because refreshData and both tasks drive this view; it must be set
		// before onActivityCreated registers the listener on it.
		pullToRefreshView = (PullToRefreshListView) rootView.findViewById(R.id.pull_to_refresh_listview);
		return rootView;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Get activity and session data
        mActivity = getActivity();
        // The cast throws ClassCastException unless the application object is a
        // SessionApplication.
        session = (SessionApplication) mActivity.getApplication();
        
        // Set a listener to be invoked when the list should be refreshed.
        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            	// A pull always forces a network refresh, unlike the first load, which reuses the
            	// session's cached data.
            	refreshData(true);
            }
        });
        
        // do the initial refresh
    	refreshData(false);
        
    }
	
	/**
	 * Call on the UI thread: it turns on the refresh indicator and starts a new GetDataTask,
	 * passing force through to the background step.
	 */
	public void refreshData(boolean force) {		
		pullToRefreshView.setRefreshing(true);
		new GetDataTask().execute(force);
	}
	
	// class to add a friend in the background
	public class addFriendTask extends AsyncTask<String, Void, Boolean> {
					
			 	@Override
			    protected void onPostExecute(Boolean result) {
			 		// On success a forced refresh reloads the lists so the new user shows up; on
			 		// failure only the error is shown and the indicator is stopped.
			 		if(result){
						refreshData(true);
					   	Toast.makeText(mActivity, R.string.friend_added, Toast.LENGTH_SHORT).show();
					}else{
						functions.showErrorOccured(mActivity);
					   	pullToRefreshView.onRefreshComplete();
					}
			    }

				@Override
				protected Boolean doInBackground(String... params) {
					// params[0] is the username from the dialog or from addFriend; the call runs
					// off the UI thread and its boolean goes to onPostExecute.
					String friend = params[0];
						return session.getSnapchat().addFriend(friend);
				}
		}
	
	// class to refresh data in background
	public class GetDataTask extends AsyncTask<Boolean, Void, Integer> {
					
			 	@Override
			    protected void onPostExecute(Integer result) {
			 		pullToRefreshView.onRefreshComplete();
			 		// Codes from doInBackground: 1 list rebuilt, 2 login must be redone, 3 no
			 		// connection, 4 Snapchat reported an error; the indicator was already cleared
			 		// for all of them.
			 		if(result == 1){
			 			// friendsAdapter was set by the Runnable posted from createFriendList.
			 			pullToRefreshView.setAdapter(friendsAdapter);
			 		}else if(result == 2){
			 			Toast.makeText(mActivity, R.string.login_again, Toast.LENGTH_SHORT).show();
			 			// Code 2 opens LoginActivity and finishes the host activity, so this
			 			// screen closes.
			 			Intent LoginIntent = new Intent(mActivity, LoginActivity.class);
			    	    LoginIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			    	    mActivity.startActivity(LoginIntent);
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
					// Example: force false skips the connection check and the session refresh and
					// always yields 1; force true with no connection yields 3 without touching the
					// session.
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
		
		// processFriends runs first so the friend, added and requested arrays read next come from
		// the session's current data.
		session.processFriends();
		   Friend[] friends = session.getSnapchat().getFriends();
		   Friend[] added_friends = session.getSnapchat().getAddedFriends();
		   Friend[] requests_friends = session.getSnapchat().getRequestedFriends();
		   List<String> friendslist = new ArrayList<String>();
		   List<String> addedlist = new ArrayList<String>();
		   List<String> requestslist = new ArrayList<String>();
			for(Friend f : friends) { friendslist.add(f.getUsername()); }
			for(Friend f : added_friends) { addedlist.add(f.getUsername()); }
			for(Friend f : requests_friends) { requestslist.add(f.getUsername()); }
			
			// Order is the header, then every request, then added users missing from friends.
			// Example: friends {a, b}, added {b, c}, requests {d} gives header, d, c.
			ArrayList<FriendModel> models = new ArrayList<FriendModel>();
			
			//Adds added_friends to list if it isn't already there
			models.add(new FriendModel(mActivity.getString(R.string.title_friends_added)));
			
			// Requests come right after the header and are not checked against the friends list.
			for (String f : requestslist) {
				String display = session.getDisplay(f);
				models.add(new FriendModel(f, display));
			}
			
			for (String f : addedlist) {
				// The check is a case-sensitive match against friend usernames, so "Bob" and "bob"
				// count as different users.
				if(!friendslist.contains(f)){
				String display = session.getDisplay(f);
				models.add(new FriendModel(f, display));
				}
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
		                    		// Any exception while building the adapter is only printed,
		                    		// and friendsAdapter keeps its previous value, which is null
		                    		// before the first success.
		                    		friendsAdapter = new FriendAddedAdapter(getActivity(), FriendsAddedFragment.this, finalModels, session);
		                    	}catch(Exception e){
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
	 
	class FriendComparator implements Comparator<Object> {
	    public int compare(Object o1, Object o2) {
	    String object1 = (String) o1;
	    String object2 = (String) o2;

	    if(object1.compareToIgnoreCase(object2) < 0)
	        return -1;
	    else if(object1.compareToIgnoreCase(object2) > 0)
	        return 1;
	    else
	        return 0;
	    }
	}
}
