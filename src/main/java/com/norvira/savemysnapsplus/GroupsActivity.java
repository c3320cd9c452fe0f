/*
 * Lists the user's snap groups and lets the user create a group or delete all groups from the
 * action-bar menu. Each change opens a short-lived SnapGroupsManager, writes, closes it, and then
 * calls loadGroups. loadGroups reads every group again and sets a new GroupsAdapter on the list.
 * GroupsAdapter calls loadGroups back after it renames or deletes a single group.
 */
package com.norvira.savemysnapsplus;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.norvira.AndroidLDialog.CustomDialog;
import com.norvira.AndroidLDialog.CustomTextDialog;
import com.norvira.AndroidLDialog.DialogClickListener;
import com.norvira.AndroidLDialog.TextDialogClickListener;

import java.util.ArrayList;

public class GroupsActivity extends SherlockActivity {
	
	AlertDialog.Builder alertDialogBuilder;
	AlertDialog alertDialog;
	LayoutInflater inflater;
	View promptsView;
	Button leftButton;
	Button rightButton;
	
	protected SessionApplication session;
	
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	    getSupportMenuInflater().inflate(R.menu.activity_groups, menu);
	
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.action_create_group:
	    	
			final CustomTextDialog.Builder dialogBuilder = new CustomTextDialog.Builder(GroupsActivity.this);
	        dialogBuilder.titleText(R.string.action_create_group);
	        dialogBuilder.setContentHintString(R.string.group_name);
	        dialogBuilder.setPositiveButton(R.string.button_create, new TextDialogClickListener() {
	            @Override
	            public void onClick(String inputText) {
	                // Only the exact empty string is ignored; any other text, even whitespace
	                // only, is saved as a new group name.
	                if (!inputText.equals("")) {
	                	
	                	SnapGroupsManager db = new SnapGroupsManager(GroupsActivity.this);
	                	
	                	db.addGroup(inputText);
	                	
	                	db.close();
	                	
	                	loadGroups();	                	
	                	
	                }
	            }
	        });
	        dialogBuilder.setNegativeButton(R.string.button_cancel, null);

	        CustomTextDialog dialog = dialogBuilder.build();
	        dialog.show();
	    	
	        return true;
	    case R.id.action_delete_groups:
	    	
	    	final CustomDialog.Builder builder = new CustomDialog.Builder(GroupsActivity.this);
	        builder.titleText(R.string.title_confirm_delete);
	        builder.setContent(R.string.delete_all_groups);
	        builder.setPositiveButton(R.string.button_delete_all, new DialogClickListener() {
	            @Override
	            public void onClick() {

	            	SnapGroupsManager db = new SnapGroupsManager(GroupsActivity.this);
	            	// Removes every group after confirmation, then reloads so the list reflects
	            	// the deletion.
	            	db.deleteAllGroups();
	            	db.close();
                	loadGroups();	                	

	            }
	        });
	        builder.setNegativeButton(R.string.button_cancel, null);

	        CustomDialog customDialog = builder.build();
	        customDialog.show();
	    	
	        return true;
	    default:
	        return false;
	    }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		CrashManager.registerExceptions(this);
		// The application object is cast to SessionApplication, so the app must run with that
		// application class.
		session = (SessionApplication) this.getApplication();
		
		setContentView(R.layout.activity_groups);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.action_snap_groups);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adView);
        functions.setupActivityAd(this, adLayout);
        
        // The list is filled once here; later refreshes come from the menu actions and from
        // GroupsAdapter.
        loadGroups();
		
	}
	
	public void loadGroups() {
		
		
		ListView listview = (ListView) findViewById( R.id.listview);
		SnapGroupsManager db = new SnapGroupsManager(GroupsActivity.this);
		ArrayList<SnapGroupModel> data = db.getAllGroups();
		// The manager is closed as soon as the groups are read; the adapter works only from the
		// returned list.
		db.close();
		
		GroupsAdapter adapter = new GroupsAdapter<String>(GroupsActivity.this, data);
		listview.setAdapter(adapter);
		TextView nothingText = (TextView) findViewById(R.id.nothingText);
		
		// The placeholder shows only for an empty list; otherwise INVISIBLE hides it but keeps its
		// space.
		if (adapter.getCount() == 0) {
			nothingText.setVisibility(View.VISIBLE);
		} else {
			nothingText.setVisibility(View.INVISIBLE);
		}
		
	}
	
}
