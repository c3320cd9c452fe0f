/*
 * Renders a sectioned list of users with header rows and entry rows, where each entry row carries
 * an add icon. Tapping that icon shows a short toast and hands the row's username to the owning
 * FriendsAddedFragment, which performs the add; the adapter itself makes no session calls.
 */
package com.norvira.savemysnapsplus;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class FriendAddedAdapter extends ArrayAdapter<FriendModel> {

	/**
	 * Receives the addFriend call from the add icon of every row.
	 */
	public FriendsAddedFragment friendsFragment;
	public AlertDialog mEditDialog;
	public AlertDialog mDeleteDialog;
	public AlertDialog mConfirmDialog;

	private final Context context;
	private final ArrayList<FriendModel> modelsArrayList;
	private SessionApplication mSession;

	public FriendAddedAdapter(Context context, FriendsAddedFragment fragment, ArrayList<FriendModel> modelsArrayList, SessionApplication session) {
		super(context, R.layout.friends_added_list_item, modelsArrayList);

		this.friendsFragment = fragment;

		this.context = context;
		this.modelsArrayList = modelsArrayList;
		this.mSession = session;

	} 

	/**
	 * Inflates a new row for each position; isGroupHeader picks the header layout, which shows
	 * only the title, or the entry layout with the add icon.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView = null;

		if(modelsArrayList.get(position).isGroupHeader != true){
			rowView = inflater.inflate(R.layout.friends_added_list_item, parent, false);

			// 2. Get views 
			final TextView displayText = (TextView) rowView.findViewById(R.id.displayText);
			final TextView usernameText = (TextView) rowView.findViewById(R.id.usernameText);
			ImageView addButton = (ImageView) rowView.findViewById(R.id.addButton);

			// Read once into finals so the click listener uses this row's username rather than
			// looking the list up again at click time.
			final String display = modelsArrayList.get(position).getDisplay();
			final String username = modelsArrayList.get(position).getUsername();

			// 3. Set the text for textView 
			displayText.setText(display);
			usernameText.setText(username);

			// add friend
			addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					Toast.makeText(context, R.string.adding_friend, Toast.LENGTH_SHORT).show();
					// Only the username is passed on; the display name is shown but not sent.
					friendsFragment.addFriend(username);
					
				}
			});

		}else{
			// header view
			rowView = inflater.inflate(R.layout.friends_header_list_item, parent, false);

			// 2. Get title view 
			TextView titleView = (TextView) rowView.findViewById(R.id.title);
			titleView.setText(modelsArrayList.get(position).getTitle());
		}

		return rowView; 
	}

}
