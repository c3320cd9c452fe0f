/*
 * Shows the members of one snap group and lets the user add friends, delete the ticked members or
 * delete them all. onCreate loads the group named by the "id" extra, and loadUsernames rebuilds
 * the list from SnapGroupsManager after every change. GroupAdapter rows call back into
 * addSelected, removeSelected and isSelected, which share selectedList. updateInfoBar shows or
 * hides the selection bar from the list's size. Adding friends goes through FriendChooserActivity,
 * and its answer returns in onActivityResult under request code 1000.
 */
package com.norvira.savemysnapsplus;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.norvira.AndroidLDialog.CustomDialog;
import com.norvira.AndroidLDialog.DialogClickListener;

import java.util.ArrayList;
import java.util.Comparator;

public class GroupActivity extends SherlockActivity {
	
	LinearLayout layout_root;
	LinearLayout infoBar;
	TextView infoText;
	ImageView deleteButton;
	
	AlertDialog.Builder alertDialogBuilder;
	AlertDialog alertDialog;
	LayoutInflater inflater;
	View promptsView;
	Button leftButton;
	Button rightButton;
	
	protected SessionApplication session;
	
	/**
	 * Members currently ticked; loadUsernames replaces it with an empty list, so every reload
	 * clears the selection.
	 */
	ArrayList<SnapGroupUsernameModel> selectedList = new ArrayList<SnapGroupUsernameModel>();
	/**
	 * Group loaded in onCreate; every add, delete and list query in this activity is scoped to it.
	 */
	SnapGroupModel snapGroupModel;
	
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
	    getSupportMenuInflater().inflate(R.menu.activity_group, menu);
	
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.action_add_friends:
	    	openAddFriendsDialog();
	    	return true;
		case R.id.action_delete_friends:
	    	
			final CustomDialog.Builder builder = new CustomDialog.Builder(GroupActivity.this);
			builder.titleText(R.string.title_confirm_delete);
			builder.setContent(R.string.delete_all_friends);
			builder.setPositiveButton(R.string.button_delete_all, new DialogClickListener() {
				@Override
				public void onClick() {
	
					SnapGroupsManager db = new SnapGroupsManager(GroupActivity.this);
					// Removes all members of this group, then reloads, which also empties the
					// selection and detaches the info bar.
					db.deleteAllGroupUsernames(snapGroupModel);
					db.close();
					loadUsernames();
					updateInfoBar();
	
				}
			});
			builder.setNegativeButton(R.string.button_cancel, new DialogClickListener() {
				@Override
				public void onClick() {
						
					
				}
			});
	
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
		session = (SessionApplication) getApplication();
		
		setContentView(R.layout.activity_group);
		
		// get group id
		int groupID = getIntent().getIntExtra("id", 0);
		
		// get groupTitle
		SnapGroupsManager db = new SnapGroupsManager(GroupActivity.this);
		// groupID comes from the "id" extra set by GroupsAdapter, or 0 when absent; the manager is
		// closed right after the read because only the returned model is kept.
		snapGroupModel = db.getGroup(groupID);
		db.close();

		// set action bar title
		ActionBar actionBar = getSupportActionBar();
		// snapGroupModel must be non-null here; the bar title is the group's stored name.
		actionBar.setTitle(snapGroupModel.getName());
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adView);
        functions.setupActivityAd(this, adLayout);
		
        layout_root = (LinearLayout) findViewById(R.id.layout_root);
        infoBar = (LinearLayout) findViewById(R.id.infoBar);
		infoText = (TextView) findViewById(R.id.infoText);
		deleteButton = (ImageView) findViewById(R.id.deleteButton);
        // The icon in the info bar asks for confirmation before deleting the ticked members.
        deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				askDeleteSelected();
			}
		});
		
		loadUsernames();
	}
	
	public void loadUsernames() {
		
		// The selection is emptied before the adapter is built, because each new row sets its
		// checkbox from isSelected.
		selectedList = new ArrayList<SnapGroupUsernameModel>();
		SnapGroupsManager db = new SnapGroupsManager(GroupActivity.this);
				
		ListView listview = (ListView) findViewById(R.id.listview);
		TextView nothingText = (TextView) findViewById(R.id.nothingText);
		
		ArrayList<SnapGroupUsernameModel> data = db.getAllUsernames(snapGroupModel);
		GroupAdapter adapter = new GroupAdapter<String>(GroupActivity.this, data, session);
		listview.setAdapter(adapter);
		
		// The placeholder is shown only when the group has no members; INVISIBLE keeps its space
		// in the layout.
		if (adapter.getCount() == 0) {
			nothingText.setVisibility(View.VISIBLE);
		} else {
			nothingText.setVisibility(View.INVISIBLE);
		}
	
		db.close();
		updateInfoBar();
		
	}
	
	public void addSelected(SnapGroupUsernameModel snapGroupUsernameModel) {
		
		// The duplicate check matters: a row tap calls setChecked, whose listener already adds the
		// member, and then calls addSelected itself, so the same member arrives twice.
		if (!isSelected(snapGroupUsernameModel)) {
			selectedList.add(snapGroupUsernameModel);
			updateInfoBar();
		}
		
	}
	
	public void removeSelected(SnapGroupUsernameModel snapGroupUsernameModel) {
		
		// Removes one matching entry by equals; removing an absent member does nothing, which
		// absorbs the second call a row tap makes.
		selectedList.remove(snapGroupUsernameModel);
		updateInfoBar();
		
	}

	public boolean isSelected(SnapGroupUsernameModel snapGroupUsernameModel) {
		
		return selectedList.contains(snapGroupUsernameModel);
		
	}
	
	public void updateInfoBar() {
				
		// With 1 or more members ticked, the bar is attached and shows the count, e.g. 3 ticked
		// gives "3 selected"; with none it is detached from layout_root.
		if (selectedList.size() >= 1) {
			
			// A view that already has a parent can't be added again, so the bar is attached only
			// while it is detached.
			if (infoBar.getParent() == null) {
				layout_root.addView(infoBar);
			}
			
			infoText.setText(selectedList.size() + " selected");
			
		} else {

			infoText.setText("");
			layout_root.removeView(infoBar);
			
		}
		
	}
	
	public void askDeleteSelected() {
		
		final CustomDialog.Builder builder = new CustomDialog.Builder(GroupActivity.this);
		builder.titleText(R.string.title_confirm_delete);
		builder.setContent(R.string.delete_selected_friends);
		builder.setPositiveButton(R.string.button_delete, new DialogClickListener() {
			@Override
			public void onClick() {

				SnapGroupsManager db = new SnapGroupsManager(GroupActivity.this);
				
				// Each ticked member is deleted on the same manager before it is closed;
				// loadUsernames then empties selectedList.
				for (SnapGroupUsernameModel snapGroupUsernameModel : selectedList) {
					db.deleteGroupUsername(snapGroupUsernameModel);
				}
				db.close();
				
				loadUsernames();
				updateInfoBar();
			}
		});
		builder.setNegativeButton(R.string.button_cancel, new DialogClickListener() {
			@Override
			public void onClick() {
					
				
			}
		});

		CustomDialog customDialog = builder.build();
		customDialog.show();
		
	}
	
	public void openAddFriendsDialog() {
		
		Intent friendChooserIntent = new Intent(this, FriendChooserActivity.class);
		// Request code 1000 is the value onActivityResult checks to recognise the chooser's
		// answer.
		startActivityForResult(friendChooserIntent, 1000);
		
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case 1000:
			if (resultCode == RESULT_OK) {
				// The chooser must return the picked usernames as an ArrayList of String under
				// "data". A result other than RESULT_OK, or an empty list, leaves the group
				// unchanged.
				ArrayList<String> returnData = (ArrayList<String>) data.getSerializableExtra("data");
				if (returnData.size() >= 1) {

					SnapGroupsManager db = new SnapGroupsManager(GroupActivity.this);
					
					for (String username : returnData) {
						db.addUsername(snapGroupModel, username);						
					}
					db.close();
					
					loadUsernames();
					updateInfoBar();
					
				}
			}
			break;

		default:
			break;
		}
		
	}
		
	/**
	 * Compares case-insensitively and clamps the result to -1, 0 or 1.
	 */
	class FriendComparator implements Comparator<Object>{
	    /**
	     * Both arguments must be Strings, or the casts throw ClassCastException; e.g. "bob"
	     * against "Alice" gives 1, since case is ignored and 'b' follows 'a'.
	     */
	    public int compare(Object o1, Object o2) {
	        String a1 = (String)o1;
	        String a2 = (String)o2;
	        return (a1.compareToIgnoreCase(a2) < 0 ? -1:(a1.compareToIgnoreCase(a2) > 0 ? 1:0));      
	    }
	}
	
	
}
