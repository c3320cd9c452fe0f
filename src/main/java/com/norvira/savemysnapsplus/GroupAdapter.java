/*
 * Binds a group's members to list rows, each showing the username, the display name looked up in
 * SessionApplication, and a checkbox. The checkbox state is read from and written back to the
 * owning activity, which holds the selection, so the activity passed in must be a GroupActivity.
 * Every getView call inflates a fresh row and attaches new listeners to it.
 */
package com.norvira.savemysnapsplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class GroupAdapter<ParentClass> extends BaseAdapter {
	
	AlertDialog.Builder alertDialogBuilder;
	AlertDialog alertDialog;
	LayoutInflater inflater;
	View promptsView;
	Button leftButton;
	Button rightButton;

	Activity activity;
	public ArrayList<SnapGroupUsernameModel> list;
	protected SessionApplication session;
	
	public GroupAdapter(Activity a, ArrayList<SnapGroupUsernameModel> usernames, SessionApplication sess) {
		activity = a;
		list = usernames;
		session = sess;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	/**
	 * Every position reports id 0.
	 */
	public long getItemId(int position) {
		return 0;
	}

	private class ViewHolder {
		TextView usernameText;
		TextView displayText;
		CheckBox checkBox;
		LinearLayout item_layout;
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final ViewHolder holder;
		
		holder = new ViewHolder();
		LayoutInflater inflater = activity.getLayoutInflater();
		convertView = inflater.inflate(R.layout.group_list_item, null);
		
		holder.item_layout = (LinearLayout) convertView.findViewById(R.id.item_layout);
		holder.usernameText = (TextView) convertView.findViewById(R.id.usernameText);
		holder.displayText = (TextView) convertView.findViewById(R.id.displayText);
		holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);

		convertView.setTag(holder);
		
		// position indexes list directly, so it must be below getCount.
		final SnapGroupUsernameModel snapGroupUsernameModel = list.get(position);

		String name = session.getDisplay(snapGroupUsernameModel.getUsername());
				
		holder.usernameText.setText(snapGroupUsernameModel.getUsername());
		holder.displayText.setText(name);
		// The initial state is set before any listener is attached, so binding a row doesn't
		// change the selection.
		holder.checkBox.setChecked(((GroupActivity)activity).isSelected(snapGroupUsernameModel));
		
		holder.item_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A row tap flips the checkbox, whose listener below updates the selection, and
				// then calls the same method again. addSelected's duplicate check and removal's
				// no-op on absent entries keep the result correct.
				if (holder.checkBox.isChecked()) {
					holder.checkBox.setChecked(false);
					((GroupActivity)activity).removeSelected(snapGroupUsernameModel);
				} else {
					holder.checkBox.setChecked(true);
					((GroupActivity)activity).addSelected(snapGroupUsernameModel);
				}
			}
		});
		
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton b, boolean isChecked) {
				if (isChecked) {
					((GroupActivity)activity).addSelected(snapGroupUsernameModel);
				} else {
					((GroupActivity)activity).removeSelected(snapGroupUsernameModel);
				}
			}
		});
		
		return convertView;
		
	}
	
}
