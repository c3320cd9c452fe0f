/*
 * Binds snap groups to list rows and handles the actions on each row. A tap opens GroupActivity
 * for that group by passing its id, while the edit icon or a long press opens a menu to rename or
 * delete it. Rename and delete each ask through a second dialog, write through a new
 * SnapGroupsManager and close it. They then ask the owning activity to reload, so the activity
 * passed in must be a GroupsActivity.
 */
package com.norvira.savemysnapsplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvira.AndroidLDialog.CustomDialog;
import com.norvira.AndroidLDialog.CustomTextDialog;
import com.norvira.AndroidLDialog.DialogClickListener;
import com.norvira.AndroidLDialog.TextDialogClickListener;

import java.util.ArrayList;

public class GroupsAdapter<ParentClass> extends BaseAdapter {
	
	AlertDialog.Builder alertDialogBuilder;
	AlertDialog alertDialog;
	LayoutInflater inflater;
	View promptsView;
	Button leftButton;
	Button rightButton;

	Activity activity;
	public ArrayList<SnapGroupModel> list;
	
	public GroupsAdapter(Activity a, ArrayList<SnapGroupModel> groups) {
		activity = a;
		list = groups;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	/**
	 * Every row reports id 0; rows are told apart by position only.
	 */
	public long getItemId(int position) {
		return 0;
	}

	private class ViewHolder {
		TextView nameText;
		LinearLayout item_layout;
		ImageView editButton;
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final ViewHolder holder;
		
		holder = new ViewHolder();
		LayoutInflater inflater = activity.getLayoutInflater();
		convertView = inflater.inflate(R.layout.groups_list_item, null); 
		
		holder.item_layout = (LinearLayout) convertView.findViewById(R.id.item_layout);
		holder.nameText = (TextView) convertView.findViewById(R.id.nameText);
		holder.editButton = (ImageView) convertView.findViewById(R.id.editButton);
		
		convertView.setTag(holder);
		
		final SnapGroupModel snapGroupModel = list.get(position);
				
		holder.nameText.setText(snapGroupModel.getName());
		
		holder.item_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent groupIntent = new Intent(activity, GroupActivity.class);
				// GroupActivity reads this "id" extra to load the group, falling back to 0 when it
				// is missing.
				groupIntent.putExtra("id", snapGroupModel.getId());
				activity.startActivity(groupIntent);
			}
		});
		
		holder.editButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showEditDialog(snapGroupModel);
			}
		});
		
		// Returning true consumes the long press, so the row's normal click doesn't also open the
		// group.
		holder.item_layout.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View arg0) {
				showEditDialog(snapGroupModel);
				return true;
			}
		});
		
		return convertView;
		
	}
	
	public void showEditDialog(final SnapGroupModel snapGroupModel) {
		
		// Choices are matched by their label text in onClick, not by index. The cancel entry
		// matches neither branch, so choosing it only closes the menu.
		final CharSequence[] items = {activity.getString(R.string.edit), activity.getString(R.string.delete), activity.getString(R.string.cancel)};
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(snapGroupModel.getName());
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	if (items[item].equals(activity.getString(R.string.edit))) {
		    		
					final CustomTextDialog.Builder dialogBuilder = new CustomTextDialog.Builder(activity);
			        dialogBuilder.titleText(snapGroupModel.getName());
			        // The field starts with the current name, so a rename edits the old text
			        // instead of starting blank.
			        dialogBuilder.setContentString(snapGroupModel.getName());
			        dialogBuilder.setContentHintString(R.string.group_name);
			        dialogBuilder.setPositiveButton(R.string.button_save, new TextDialogClickListener() {
			            @Override
			            public void onClick(String inputText) {
			                // Empty input leaves the model and database untouched. Otherwise the
			                // in-memory model is renamed first, because editGroup is given that
			                // same model object.
			                if (!inputText.equals("")) {
			                	
			                	snapGroupModel.setName(inputText);
			                	
			                	SnapGroupsManager db = new SnapGroupsManager(activity);
			                	db.editGroup(snapGroupModel);
			                	db.close();
			                	
			                	((GroupsActivity)activity).loadGroups();
			                	
			                }
			            }
			        });
			        dialogBuilder.setNegativeButton(R.string.button_cancel, null);

			        CustomTextDialog textDialog = dialogBuilder.build();
			        textDialog.show();
		    		
		    	} else if (items[item].equals(activity.getString(R.string.delete))) {		    		
			    	final CustomDialog.Builder builder = new CustomDialog.Builder(activity);
			        builder.titleText(R.string.title_confirm_delete);
			        // Every "$1" in the message is replaced with the group name, e.g. for a group
			        // named Work each "$1" becomes Work.
			        builder.setContent(activity.getString(R.string.delete_message).replace("$1", snapGroupModel.getName()));
			        builder.setPositiveButton(R.string.button_delete, new DialogClickListener() {
			            @Override
			            public void onClick() {

		                	SnapGroupsManager db = new SnapGroupsManager(activity);
		                	// Deletion happens only after this second confirmation; the reload
		                	// then drops the group from the list.
		                	db.deleteGroup(snapGroupModel);
		                	db.close();
		                	
		                	((GroupsActivity)activity).loadGroups();

			            }
			        });
			        builder.setNegativeButton(R.string.button_cancel, null);

			        CustomDialog customDialog = builder.build();
			        customDialog.show();
		    	}
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
		
	}
	
}
