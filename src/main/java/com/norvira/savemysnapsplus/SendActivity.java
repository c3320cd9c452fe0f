/*
 * Lets the user pick recipients for a media file and upload it through the session's client.
 * onCreate reads the file path, display time and video or zip flags from the launching intent. It
 * builds the recipient rows with generateData and hands them to SendAdapter, whose check boxes
 * call addRecipient and removeRecipient to maintain recipientsList. The send button starts
 * sendTask, which on a worker thread expands group and all-friends entries into usernames and
 * sends a story or a snap. On success it restarts MainActivity as a fresh task; on failure it
 * shows a dialog.
 */
package com.norvira.savemysnapsplus;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.habosa.javasnap.Friend;
import com.norvira.AndroidLDialog.CustomDialog;
import com.norvira.AndroidLDialog.DialogClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SendActivity extends SherlockActivity {
	
	/**
	 * The application object, which holds the client, the friend maps and the recipient to
	 * preselect.
	 */
	protected SessionApplication session;
	/**
	 * Selected row values in tap order: usernames plus the special values --allfriends--,
	 * --mystory-- and snap_group_<id>. addRecipient keeps it free of duplicates.
	 */
	ArrayList<String> recipientsList;
	/**
	 * Shows recipientsList.toString(), e.g. "[alice, --mystory--]", refreshed on every add or
	 * remove.
	 */
	TextView namesText;
	
	String url;
	/**
	 * Must hold an integer string, since it is parsed with Integer.valueOf only when sending.
	 */
	String time;
	
	/**
	 * Both flags come from the presence of intent extras only; the extras' values are ignored.
	 */
	boolean isVideo;
	boolean isZip;
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Paired with activityStop in onStop so analytics sees when this screen is visible.
	    EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		CrashManager.registerExceptions(this);
		
		session = ((SessionApplication) getApplication());
		
		setContentView(R.layout.activity_send);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.title_send);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		
		functions.setupActivityAd(SendActivity.this, (LinearLayout) findViewById(R.id.adView));
		
		ListView listView = (ListView) findViewById( R.id.listview );
		ImageView sendButton = (ImageView) findViewById( R.id.sendButton );
		// Runs on the main thread and may go through getSnapchat's load or login path before the
		// list appears.
		ArrayList<SendModel> data = generateData();
		SendAdapter adapter = new SendAdapter(this, data);
		listView.setAdapter(adapter);
		
		namesText = (TextView) findViewById( R.id.namesText );
		
		// Rows call isRecipient only when the list lays out, after onCreate returns, so the list
		// exists by then; addRecipient below needs it and namesText.
		recipientsList = new ArrayList<String>();
		
		isVideo = false;
		isZip = false;
		
		url = getIntent().getStringExtra("url");
		time = getIntent().getStringExtra("time");
		
		// Only presence counts, so an "isvideo" extra holding false still marks the file as video.
		if(getIntent().hasExtra("isvideo")){
			isVideo = true;
		}
		
		// A zip extra also sets isVideo, so isVideo is always true when isZip is.
		if(getIntent().hasExtra("iszip")){
			isVideo = true;
			isZip = true;
		}
		
		// if session application has a recipient, add him to the list
		if(!(session.getRecipient() == null) && !session.getRecipient().equals("")){
			// Its row, placed near the top by generateData, binds checked through isRecipient.
			addRecipient(session.getRecipient());
		}
		
		sendButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	
	        	// Only the empty case is blocked; any mix, such as My Story plus groups, goes to
	        	// sendTask.
	        	if (recipientsList.size() == 0) {
					Toast.makeText(SendActivity.this, R.string.choose_recipients, Toast.LENGTH_SHORT).show();
				} else {
					// A new task is created per tap because an AsyncTask instance can be executed
					// only once.
					new sendTask().execute();
				}
	        	
	        }
	    });
		
	}
		
	/**
	 * Builds rows in display order: All friends and My Story, the session recipient if any, then
	 * header-led sections for groups when enabled, best friends, recent friends and all friends
	 * sorted by display name. Headers use the one-argument SendModel and carry no value. Each
	 * client fetch has its own try, so a failure, including a null client, leaves that array null
	 * and its section empty instead of ending the screen.
	 */
	private ArrayList<SendModel> generateData(){
		
		// getSnapchat will return null if it failed to load snapchat
		// lets try to refresh
		if(session.getSnapchat() == null){
			// The null check already runs getSnapchat's load-then-login path; refreshSnapchat acts
			// only on a non-null client.
			session.refreshSnapchat();
		}
		
		// create friends array
		Friend[] friends = null;
		String[] bests = null;
		String[] recents = null;
		try {
			// With a null client this throws a NullPointerException, which the catch absorbs,
			// leaving friends null.
			friends = session.getSnapchat().getFriends();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			bests = session.getSnapchat().getBests();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			recents = session.getSnapchat().getRecents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		List<Friend> list = new ArrayList<Friend>();
		if(friends != null){
			for(Friend f : friends) {
				list.add(f);
			}
		}
		
		// sort friends map by display name
        FriendComparator comparator = new FriendComparator();
        // The inverse map is keyed by display name, so the comparator sorts friends by name
        // ignoring case. Names that differ only in case, such as "Sam" and "sam", both stay.
        Map<String, String> sortedMap = new TreeMap<String, String>(comparator);
        sortedMap.putAll(session.getInverseFriendsMap());
		
		// setup data model array
		ArrayList<SendModel> models = new ArrayList<SendModel>();
		
		// add all friends / my story models
		models.add(new SendModel(getString(R.string.all_friends), "--allfriends--"));
		models.add(new SendModel(getString(R.string.my_story), "--mystory--"));
		
		// if we are sending to somebody, show them at the top of the list
		if(!(session.getRecipient() == null) && !session.getRecipient().equals("")){
			// getDisplay falls back to the username itself when no display name is known.
			String recipientDisplayName = session.getDisplay(session.getRecipient());
			models.add(new SendModel(recipientDisplayName, session.getRecipient()));			
		}
		
		// get all snapchat groups
		if(session.groupsFeatureEnabled()){
			models.add(new SendModel(getString(R.string.groups)));
			SnapGroupsManager db = new SnapGroupsManager(this);
			for (SnapGroupModel snapGroupModel : db.getAllGroups()) {
				// Values look like snap_group_7; doInBackground strips the prefix to load that
				// group's members.
				models.add(new SendModel(snapGroupModel.getName(), "snap_group_" + snapGroupModel.getId()));
			}
		}
		
		// add best friends models
		models.add(new SendModel(getString(R.string.best_friends)));
		if(bests != null){
			for (String b : bests) {
				String display = session.getDisplay(b);
				// A username can appear in several sections with the same value, so checking any
				// copy adds it once and the other copies show checked when next bound.
				models.add(new SendModel(display, b));
			}
		}

		// add recent friends models
		if(recents != null){
			// Unlike best friends, this header is added only when recents loaded.
			models.add(new SendModel(getString(R.string.recent_friends)));
			for (String r : recents) {
				String display = session.getDisplay(r);
				models.add(new SendModel(display, r));
			}
		}
		
		// add friends models
		models.add(new SendModel(getString(R.string.title_friends)));
		for (Map.Entry<String, String> m : sortedMap.entrySet()){
			// Key is the display name shown as the title; value is the username sent.
			models.add(new SendModel(m.getKey(), m.getValue()));
		}				
		
		return models;
		
	}
	
	/**
	 * A repeated value is ignored, so rows that share a username never add it twice.
	 */
	public void addRecipient(String username){
		if(!recipientsList.contains(username)){
			recipientsList.add(username);
			namesText.setText(recipientsList.toString());
		}
	}
	
	public void removeRecipient(String username){
		// remove(Object) drops the first equal entry, the only one given no duplicates; an absent
		// name leaves the list unchanged.
		recipientsList.remove(username);
		namesText.setText(recipientsList.toString());
	}

	/**
	 * SendAdapter uses this to set each row's check box when it binds the row.
	 */
	public boolean isRecipient(String username) {
		return recipientsList.contains(username);
	}
	
	/**
	 * Uploads off the main thread and reports "TRUE" or "FALSE" to onPostExecute. It is started
	 * with no parameters and reads the enclosing activity's recipientsList, url, time and flags.
	 */
	private class sendTask extends AsyncTask<String, String, String> {
		
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			
			// Cleared so the next SendActivity starts with no preselected recipient.
			session.setRecipient("");
			
			// Starts loading an interstitial during the upload when ads are enabled; nothing here
			// shows it.
			session.setupInterstitial(SendActivity.this);
			
			// The wrapper gives the dialog a light Holo dialog look whatever the activity's theme.
			dialog = new ProgressDialog(
					new ContextThemeWrapper(SendActivity.this, android.R.style.Theme_Holo_Light_Dialog));
			dialog.setMessage(getString(R.string.please_wait_uploading));
			dialog.setCanceledOnTouchOutside(false);
			// Neither touch nor Back closes it, so only onPostExecute dismisses it.
			dialog.setCancelable(false);
			if (!dialog.isShowing()) {
				dialog.show();
			}
		}

		@Override
		protected String doInBackground(String... params) {

			// Opened on the worker thread and closed in both branches before the send.
			SnapGroupsManager db = new SnapGroupsManager(SendActivity.this);
			
			boolean result = false;
			
			File snapFile = new File(url);
			
			// Only My Story alone takes the story path; e.g. [--mystory--, alice] goes through
			// sendSnap with isStory set, reaching alice and the story in one call.
			if(recipientsList.size() == 1 && recipientsList.contains("--mystory--")){
				// send story only
				db.close();
				result = session.getSnapchat().sendStory(snapFile, isVideo, Integer.valueOf(time), "", isZip);
				if (result) {
					// The message change runs through onProgressUpdate on the main thread while
					// the refresh runs here.
					publishProgress(getString(R.string.refreshing_lists));
					session.refreshSnapchat();
					// The send already succeeded, so "TRUE" is returned whatever the refresh
					// reports.
					return "TRUE";
				} else {
					return "FALSE";
				}
			} else {
				
				// check for story first
				boolean isStory = false;
				if(recipientsList.contains("--mystory--")){
					isStory = true;
				}
				
				// check for groups; the usernames are gathered in a list of their own, so the
				// chosen rows stay as they are for another try
				ArrayList<String> usernames = new ArrayList<String>();
				for(String recipient : recipientsList){
					// e.g. snap_group_12 becomes id 12. Members are merged without duplicates, so
					// a user in two groups or also picked directly is sent once.
					if(recipient.contains("snap_group_")){
						String group_id = recipient.replace("snap_group_", "");
						SnapGroupModel snapGroupModel = db.getGroup(Integer.valueOf(group_id));
						for (SnapGroupUsernameModel snapGroupUsernameModel : db.getAllUsernames(snapGroupModel)) {
							// check if usernames list doesn't contain this username
							if(usernames.contains(snapGroupUsernameModel.getUsername()) == false){
								usernames.add(snapGroupUsernameModel.getUsername());	
							}
						}
					} else if(!recipient.equals("--mystory--") && !usernames.contains(recipient)){
						// --allfriends-- reaches here like a username, but the branch below
						// replaces the whole list.
						usernames.add(recipient);
					}
				}
				
				// check for all friends
				if(recipientsList.contains("--allfriends--")){
					// All friends replaces the usernames, dropping group members.
					usernames = new ArrayList<String>();
					// Every friend the client lists is used, in the client's order.
					Friend[] allFriends = session.getSnapchat().getFriends();
					for (Friend friend : allFriends) {
						usernames.add(friend.getUsername());
					}
				}
				
				// close database adapter
				db.close();
				
				// send snap to all recipients and wait for response
				result = session.getSnapchat().sendSnap(snapFile, usernames, isVideo, isStory, Integer.valueOf(time), isZip);
				if (result) {
					publishProgress(getString(R.string.refreshing_lists));
					session.refreshSnapchat();
					return "TRUE";
				} else {
					return "FALSE";
				}
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (dialog != null) {
				dialog.dismiss();
			}
			// doInBackground returns only "TRUE" or "FALSE".
			if (result.equals("TRUE")) {
				Toast.makeText(SendActivity.this, R.string.snap_sent, Toast.LENGTH_SHORT).show();
				Intent MainIntent = new Intent(SendActivity.this,
						MainActivity.class);
				// CLEAR_TASK with NEW_TASK discards the back stack, so Back from MainActivity
				// cannot return here; the "sent" extra tells MainActivity the send worked.
				MainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK
						| Intent.FLAG_ACTIVITY_NO_ANIMATION);
				MainIntent.putExtra("sent", true);
				startActivity(MainIntent);
				// Zero animations keep the switch instant, matching NO_ANIMATION.
				overridePendingTransition(0, 0);
				finish();
			} else if (result.equals("FALSE")) {
				// The activity stays open with recipientsList intact, so the user can tap send
				// again.
				CustomDialog.Builder builder = new CustomDialog.Builder(
						SendActivity.this);
				builder.titleText(R.string.title_failed_send);
				builder.setContent(R.string.failed_send_snap);
				builder.setPositiveButton(R.string.button_ok,
						new DialogClickListener() {
							@Override
							public void onClick() {
							}
						});
				CustomDialog customDialog = builder.build();
				customDialog.show();
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Skips the update if the dialog is no longer showing.
			if (dialog.isShowing()) {
				dialog.setMessage(values[0]);
			}
		}
	}
	
	/**
	 * Sorts case-insensitively and breaks ties with case-sensitive compareTo, so the TreeMap keeps
	 * both keys. E.g. "alice" precedes "Bob", and compare("Sam", "sam") is -1 because 'S' (83) is
	 * below 's' (115). Keys are cast to String, so any other type throws ClassCastException.
	 */
	class FriendComparator implements Comparator<Object> {
		 
		@Override
		public int compare(Object o1, Object o2) {
			String object1 = (String) o1;
			String object2 = (String) o2;
			return ((object1.compareToIgnoreCase(object2) < 0) ? -1
					: ((object1.compareToIgnoreCase(object2) > 0) ? 1 : object1.compareTo(object2)));
	    }
	 
	}
	
}
