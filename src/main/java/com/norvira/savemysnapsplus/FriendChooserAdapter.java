/*
 * Draws the chooser's section headers and friend rows, each friend row with a checkbox tied to
 * FriendChooserActivity's selection. A row's checkbox starts from isAdded, and ticking or
 * unticking calls addUsername or removeUsername, so context must be that activity.
 */
package com.norvira.savemysnapsplus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

public class FriendChooserAdapter extends ArrayAdapter<FriendChooserModel> { 

	private final Context context;
	private final ArrayList<FriendChooserModel> modelsArrayList;
	
	public FriendChooserAdapter(Context context, ArrayList<FriendChooserModel> modelsArrayList) { 
		super(context, R.layout.friend_chooser_list_item, modelsArrayList);
		
		this.context = context;
		this.modelsArrayList = modelsArrayList;
		
	} 
	
	/**
	 * A fresh row is inflated for every position, so the checkbox state comes from the activity's
	 * selection rather than from a reused view.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View rowView = null;

		if(modelsArrayList.get(position).isGroupHeader != true){
			rowView = inflater.inflate(R.layout.friend_chooser_list_item, parent, false);

			// 2. Get views 
			TextView displayText = (TextView) rowView.findViewById(R.id.displayText);
			TextView usernameText = (TextView) rowView.findViewById(R.id.usernameText);
			// The initial state is set before the change listener is attached, so drawing a row
			// never adds or removes a username.
			final CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.checkBox);

			// 2.a set checkbox if friend is already added
			checkBox.setChecked(((FriendChooserActivity) context).isAdded(modelsArrayList.get(position).getValue()));
			
			// 3. Set the text for textView 
			displayText.setText(modelsArrayList.get(position).getTitle());
			usernameText.setText(modelsArrayList.get(position).getValue());
			
			// toggle the checkbox when the row is clicked
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Toggles through setChecked, which fires the change listener, so a row tap
					// and a direct checkbox tap update the selection the same way.
					if(checkBox.isChecked()){
						checkBox.setChecked(false);
					}else{
						checkBox.setChecked(true);
					}
					
				}
			});
			
			// listener for checkbox state change
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					
					// The value is the username; the title shown above it is the display name.
					if(isChecked){
						((FriendChooserActivity) context).addUsername(modelsArrayList.get(position).getValue());
					}
					if(isChecked != true){
						((FriendChooserActivity) context).removeUsername(modelsArrayList.get(position).getValue());
					}
					
				}
			});
			
		}else{
			// header view
			rowView = inflater.inflate(R.layout.friend_chooser_header_list_item, parent, false);

			// 2. Get title view 
			TextView titleView = (TextView) rowView.findViewById(R.id.title);
			titleView.setText(modelsArrayList.get(position).getTitle());
		}

		return rowView; 
	} 
	
}
