package com.norvira.savemysnapsplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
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
import com.habosa.javasnap.Snap;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lists received snaps, newest first, with pull-to-refresh. Loading runs on GetDataTask, off the
 * main thread.
 */
public class SnapsFragment extends SherlockFragment {
	Activity mActivity;
	protected SessionApplication session;
	SnapslistviewAdapter<SnapsFragment> snapsAdapter;
	PullToRefreshListView pullToRefreshView;
	AlertDialog mDialog;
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

        // Returning false lets other handlers process items this fragment does not handle.
        return false;
	}	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_snaps, container, false);
		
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
				
		// Stays visible until the first load ends. onPostExecute then replaces it or hides it.
		nothingText.setText(R.string.please_wait);
		
		// now parse the snaps
		refreshData(false);
		
        return rootView;
    }
	
	public void refreshData(Boolean refresh){
		
		// first, cancel all pending notifications
		NotificationManager mNotificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
	
		// set refreshing to true
		pullToRefreshView.setRefreshing(true);
		
		// start get snaps task
		new GetDataTask().execute(refresh);
		
	}
		
	// sorts snaps by sent time, newest first
	class SnapComparator implements Comparator<Object> {
	      public int compare(Object obj1, Object obj2) {
	    	  
	    	  Snap object1 = (Snap)obj1;
	    	  Snap object2 = (Snap)obj2;
	    	  
	    	  if(object2.getSentTime() < object1.getSentTime()){
	    		  return -1;
	    	  }else if(object2.getSentTime() > object1.getSentTime()){
	    		  return 1;
	    	  }else{
	    		  return 0;
	    	  }
	    	  
	      }
	}
	
	/**
	 * Result codes: 1 success, 2 session error, 3 no connection, 4 service error. onPostExecute
	 * maps each one to the UI.
	 */
	public class GetDataTask extends AsyncTask<Boolean, Void, Integer> {
    
    	@Override
        protected Integer doInBackground(Boolean... param) {
    		
    		// true checks the connection and refreshes the session first. false reuses the snaps
    		// the session already holds.
    		boolean refresh = param[0];
    		// 1 = successful
    		// 2 = session error
    		// 3 = no internet connection
    		// 4 = snapchat error
    		
    		Integer status = 1;
    		
    		if(refresh){
    			// check connection
    			boolean hasConnection = functions.checkConnection(mActivity);
    			if(hasConnection){
    				// refresh snapchat session
    				boolean refreshed = session.refreshSnapchat();
    				if(refreshed){
    					// get snaps from fresh session
    					Snap[] snaps = session.getSnapchat().getSnaps();
    					
    					// create list of snaps
    					ArrayList<Snap> list = new ArrayList<Snap>();
    					for(Snap snap : snaps){
    						list.add(snap);
    					}
    					
    					// sort list by sent time
    					Collections.sort(list, new SnapComparator());
    					
    					// create adapter to show list of snaps
    					snapsAdapter = new SnapslistviewAdapter<SnapsFragment>(mActivity, list, session, getView());
    				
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
    			// get snaps from current session
    			try{
    				Snap[] snaps = session.getSnapchat().getSnaps();
    				
    				// create list of snaps
    				ArrayList<Snap> list = new ArrayList<Snap>();
    				for(Snap snap : snaps){
    					list.add(snap);
    				}
    				
    				// sort list by sent time
    				Collections.sort(list, new SnapComparator());
					
					// create adapter to show list of snaps
					snapsAdapter = new SnapslistviewAdapter<SnapsFragment>(mActivity, list, session, getView());
            	
            	}catch(Exception e){
					e.printStackTrace();
				}
    		}
    		
            return status;
        }

        @Override
        protected void onPostExecute(Integer response) {
            
        	// msg numbers
        	// 1 = snaps success
        	// 2 = session error
        	// 3 = no internet connection
        	// 4 = snapchat error

        	NotificationManager mNotificationManager =
					(NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        	// Cleared again after loading, so notifications that arrived during the load are
        	// removed too.
        	mNotificationManager.cancelAll();
            
            // Call onRefreshComplete when the list has been refreshed.
        	pullToRefreshView.onRefreshComplete();
        	
        	// Only success replaces the adapter. For any other code the list keeps what it already
        	// showed.
        	if(response == 1){
        		
        		// set adapter to list listview
        		pullToRefreshView.setAdapter(snapsAdapter);
        		
        		// show notice if there isn't any snaps to show
    			if(snapsAdapter == null || snapsAdapter.getCount() == 0){
    				nothingText.setText(R.string.no_snaps);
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
