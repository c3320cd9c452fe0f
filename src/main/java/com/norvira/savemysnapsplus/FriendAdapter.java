/*
 * Fills a friends list with header rows and friend rows, and gives each friend row three actions.
 * A tap stores the friend's username as the session recipient and moves the host MainActivity's
 * pager back two pages, while the edit icon or a long press opens an edit dialog. That dialog
 * loads best friends and score through bestFriendsTask while it is showing, and saving runs
 * setDisplayTask, which on success asks the owning FriendsFragment to reload. Both tasks do their
 * session calls off the main thread and touch views only in onPostExecute.
 */
package com.norvira.savemysnapsplus;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONObject;

public class FriendAdapter extends ArrayAdapter<FriendModel> { 

	/**
	 * Told to reload after a display name is saved, so the list shows the new name.
	 */
	public FriendsFragment friendsFragment;
	/**
	 * Holds the most recently opened edit dialog; the Cancel and Save listeners dismiss whatever
	 * dialog this field refers to when they run.
	 */
	private AlertDialog mEditDialog;
	
	private final Context context;
	/**
	 * The same list the base ArrayAdapter holds; getView reads rows from it by position, so header
	 * rows and friend rows share one index space.
	 */
	private final ArrayList<FriendModel> modelsArrayList;
	private SessionApplication mSession;
	
	public FriendAdapter(Context context, FriendsFragment fragment, ArrayList<FriendModel> modelsArrayList, SessionApplication session) { 
		super(context, R.layout.friends_list_item, modelsArrayList);
		
		this.friendsFragment = fragment;
		
		this.context = context;
		this.modelsArrayList = modelsArrayList;
		this.mSession = session;
		
	} 
	
	/**
	 * Each call inflates a fresh row, and the isGroupHeader flag chooses between the friend layout
	 * with its listeners and the header layout that shows only the title.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View rowView = null;

		if(modelsArrayList.get(position).isGroupHeader != true){
			rowView = inflater.inflate(R.layout.friends_list_item, parent, false);

			// 2. Get views 
			TextView displayText = (TextView) rowView.findViewById(R.id.displayText);
			TextView usernameText = (TextView) rowView.findViewById(R.id.usernameText);
			ImageView editButton = (ImageView) rowView.findViewById(R.id.editButton);

			// 3. Set the text for textView 
			displayText.setText(modelsArrayList.get(position).getDisplay());
			usernameText.setText(modelsArrayList.get(position).getUsername());

			// open edit popup
			editButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editPopup(modelsArrayList.get(position));
				}
			});

			// set this friend as recipient
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// set recipient
					Toast.makeText(context, context.getString(R.string.recipient_set).replace("$1", modelsArrayList.get(position).getDisplay()), Toast.LENGTH_SHORT).show();
					// Stores the username, not the display name shown in the toast, as recipient;
					// the next step casts context to MainActivity, so this adapter must be built
					// with that activity, and moves the pager back two pages, e.g. from item 3 to
					// item 1.
					mSession.setRecipient(modelsArrayList.get(position).getUsername());
					
					// go back two pages
					((MainActivity) context).setCurrentPagerItem(((MainActivity) context).getCurrentPagerItem() - 2);
				}
			});
			rowView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					editPopup(modelsArrayList.get(position));
					// Returning true consumes the long press, so the row's ordinary click does not
					// also fire and change the recipient.
					return true;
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
	
	/**
	 * Shows a dialog with the username, an editable display name, best friends and score.
	 */
	public void editPopup(final FriendModel friendModel){
		
		// inflate the dialog layout
		View promptsView = LayoutInflater.from(context).inflate(R.layout.dialog_edit_friend, null);
		
		// build the dialog
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setView(promptsView);
		// Cancelable, so the back key closes the dialog without saving.
		alertDialogBuilder.setCancelable(true);

		final Button leftButton = (Button) promptsView.findViewById(R.id.leftButton);
		final Button rightButton = (Button) promptsView.findViewById(R.id.rightButton);
		final TextView usernameText = (TextView) promptsView.findViewById(R.id.usernameText);
		final EditText displayText = (EditText) promptsView.findViewById(R.id.displayText);
		// Container for the best-friends list; bestFriendsTask puts its spinner here and hides the
		// whole block when there are no best friends.
		final RelativeLayout relativeLayout = (RelativeLayout) promptsView.findViewById(R.id.bestFriendsLayout);
		final ListView listView = (ListView) promptsView.findViewById(R.id.listView);
		
		usernameText.setText(friendModel.getUsername());
		// Pre-filled with the current display name, so saving without edits sends the same name
		// back.
		displayText.setText(friendModel.getDisplay());

		leftButton.setText(R.string.button_cancel);
		rightButton.setText(R.string.button_save);

		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEditDialog.dismiss();
			}
		});
		
		// Passes the username and the edited text in that order, matching how setDisplayTask reads
		// args[0] and args[1]; the dialog closes at once and the outcome arrives later as a toast
		// and a list reload.
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// save display clicked
				new setDisplayTask().execute(friendModel.getUsername(), displayText.getText().toString());
				mEditDialog.dismiss();
			}
		});
		
		// create alert dialog
		mEditDialog = alertDialogBuilder.create();

		// show it
		mEditDialog.show();

		// load best friends and score
		new bestFriendsTask(mEditDialog, relativeLayout, listView).execute(friendModel.getUsername());
		
	}

	/**
	 * Fetches best friends and score for one username, then fills the open dialog; the model is
	 * kept in a field because doInBackground creates it and onPostExecute reads it on the main
	 * thread.
	 */
	public class bestFriendsTask extends AsyncTask<String, Void, String> {

		private BestFriendsModel bestFriendsModel;
		private ProgressBar progressBar;
		private AlertDialog alertDialog;
		private RelativeLayout relativeLayout;
		private ListView listView;
		
		bestFriendsTask(AlertDialog alertDialog, RelativeLayout relativeLayout, ListView listView)
		{
			this.alertDialog = alertDialog;
			this.relativeLayout = relativeLayout;
			this.listView = listView;
		}
		
		@Override
		protected void onPreExecute() {
			// The spinner is created in code and centred in the best-friends container while the
			// request runs.
			progressBar = new ProgressBar(context);
			progressBar.setIndeterminate(true);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			progressBar.setLayoutParams(layoutParams);
			progressBar.setVisibility(View.VISIBLE);
			relativeLayout.addView(progressBar);
		}

		@Override
		protected String doInBackground(String... args) {
			String username = args[0];
			// The session call runs here, off the main thread, and its JSON result is wrapped in a
			// BestFriendsModel.
			JSONObject data = mSession.getSnapchat().getBestFriends(username);
			bestFriendsModel = new BestFriendsModel(data, mSession);
			// The return value is unused; onPostExecute reads bestFriendsModel instead.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// INVISIBLE hides the spinner but keeps its space; when the list is empty the whole
			// container is taken out of the layout instead.
			progressBar.setVisibility(View.INVISIBLE);
			if(bestFriendsModel.getBests().size() == 0){
				relativeLayout.setVisibility(View.GONE);
			}else{
				ArrayAdapter<String> bestFriendsAdapter = new ArrayAdapter<String>(context, R.layout.bestfriends_list_item, R.id.usernameText, bestFriendsModel.getBests());
				listView.setAdapter(bestFriendsAdapter);
			}
			// The score view is found through the dialog, and its text is the score string, a
			// colon and the value, e.g. a score of 120 ends in ": 120".
			TextView scoreText = (TextView) alertDialog.findViewById(R.id.scoreText);
			scoreText.setText(context.getString(R.string.score) + ": " + bestFriendsModel.getScore());
		}
		
	}
	
	/**
	 * Saves a display name for a friend and reports the outcome: a toast plus refreshData(true) on
	 * the fragment when the call returns true, the shared error message otherwise.
	 */
	public class setDisplayTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPostExecute(Boolean success) {
			if(success == true){
				Toast.makeText(context, R.string.friend_saved, Toast.LENGTH_SHORT).show();
				friendsFragment.refreshData(true);
			}else{
				functions.showErrorOccured(context);
			}
		}
		@Override
		protected Boolean doInBackground(String... args) {
			String friend = args[0];
			String display = args[1];
			// Expects two arguments, username then display name, as the Save button passes them.
			return mSession.getSnapchat().setFriendDisplay(friend, display);
		}
	}
	
}
