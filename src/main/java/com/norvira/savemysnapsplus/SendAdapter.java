/*
 * Binds SendModel rows for SendActivity's recipient list. Header rows get a title-only layout;
 * other rows show title and value with a check box whose state is read from, and written back to,
 * the activity's recipient list through isRecipient, addRecipient and removeRecipient. The context
 * must be a SendActivity, since rows cast it.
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
import android.widget.Toast;

import java.util.ArrayList;

public class SendAdapter extends ArrayAdapter<SendModel> {
	
	private final Context context;
	/**
	 * The same list passed to super, read by position in getView.
	 */
	private final ArrayList<SendModel> modelsArrayList;
	
	public SendAdapter(Context context, ArrayList<SendModel> modelsArrayList) {
		
		super(context, R.layout.send_list_item, modelsArrayList);
		
		this.context = context;
		this.modelsArrayList = modelsArrayList;
		
	}
	
	/**
	 * Header rows use their own layout, which shows only the title.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// 1. Create inflater 
		LayoutInflater inflater = (LayoutInflater) context
		     .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Each call inflates a new view, so no listener from a previously bound row carries over.
		View rowView;
		
		if(modelsArrayList.get(position).isGroupHeader == false){
			
			// 2. Get rowView from inflater
			
			rowView = inflater.inflate(R.layout.send_list_item, parent, false);
			
			// 3. Get display and username textviews and checkbox from layout
			final TextView displayText = (TextView) rowView.findViewById(R.id.displayText);
			final TextView usernameText = (TextView) rowView.findViewById(R.id.usernameText);
			final CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.checkBox);
			
			// Set before the listener is attached, so binding a row never calls addRecipient or
			// removeRecipient.
			checkBox.setChecked(((SendActivity) context).isRecipient(modelsArrayList.get(position).getValue()));
	
			// 4. Set the text for textView
			displayText.setText(modelsArrayList.get(position).getTitle());
			usernameText.setText(modelsArrayList.get(position).getValue());
			
			// Tapping anywhere on the row toggles the box, which fires the listener below.
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (checkBox.isChecked()) {
						checkBox.setChecked(false);
					} else {
						checkBox.setChecked(true);
					}
				}
			});
			
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						// Only a notice; other selections stay, and sendTask lets All friends
						// replace the username list.
						if(modelsArrayList.get(position).getValue().equals("--allfriends--")){
							Toast.makeText(context, R.string.all_friends_selected, Toast.LENGTH_LONG).show();
						}
						((SendActivity) context).addRecipient(modelsArrayList.get(position).getValue());
					}
					if(!isChecked){
						((SendActivity) context).removeRecipient(modelsArrayList.get(position).getValue());
					}
					
				}
				
			});
			
		} else {
			
			// 2. Get rowView from inflater
			rowView = inflater.inflate(R.layout.send_header_list_item, parent, false);
			
			// 3. Get title textviews from layout
			final TextView titleView = (TextView) rowView.findViewById(R.id.title);
			
			// 4. Set the text for textView
			titleView.setText(modelsArrayList.get(position).getTitle());
						
		}
		
		return rowView;

	}
	
}
