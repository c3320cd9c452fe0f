/*
 * Lets the user tick several friends and returns their usernames to the caller. generateData
 * builds one flat list of three sections (best friends, recent friends, all friends sorted by
 * display name), and FriendChooserAdapter draws it, calling back addUsername, removeUsername and
 * isAdded to keep the selection in the friends field. The add action puts that list into the
 * result intent under "data" with RESULT_OK and closes the activity.
 */
package com.norvira.savemysnapsplus;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.habosa.javasnap.Friend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FriendChooserActivity extends SherlockActivity {

	/**
	 * Usernames currently ticked, in tick order and without duplicates; this list is what gets
	 * returned.
	 */
	private ArrayList<String> friends = new ArrayList<String>();
	protected SessionApplication session;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.activity_friend_chooser, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Only the add action counts as handled; any other item returns false.
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.action_add:
			// we pass back a arraylist of usernames
			Intent resultIntent = new Intent();
			
			resultIntent.putExtra("data", friends);
			
			setResult(RESULT_OK, resultIntent);
			finish();
			
			handled = true;
			break;
		default:
			break;
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstance){
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_friend_chooser);

		session = (SessionApplication) getApplicationContext();
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.choose_friends);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		
		LinearLayout adcontainer = (LinearLayout) findViewById(R.id.adView);
		functions.setupActivityAd(FriendChooserActivity.this, adcontainer);
		
		ListView listView = (ListView) findViewById(R.id.listview);
		ArrayList<FriendChooserModel> data = generateData();
		final FriendChooserAdapter adapter = new FriendChooserAdapter(FriendChooserActivity.this, data);
		listView.setAdapter(adapter);
		
	}

	private ArrayList<FriendChooserModel> generateData(){

		// Rebuilds the session client when there is none, so the getters below have an object to
		// call.
		if(session.getSnapchat() == null){
			session.refreshSnapchat();
		}
		Friend[] friends = session.getSnapchat().getFriends();
		String[] bests = session.getSnapchat().getBests();
		String[] recents = session.getSnapchat().getRecents();

		// add all friends to a new list
		List<Friend> list = new ArrayList<Friend>();
		for(Friend f : friends){
			list.add(f);
		}

		FriendComparator comparator = new FriendComparator();
		// Sorts by key ignoring case. Keys that differ only in case stay two entries.
		Map<String,String> sortedMap = new TreeMap<String,String>(comparator);
		// Keys become the row titles (display names) and values the usernames.
		sortedMap.putAll(session.getInverseFriendsMap());

		final ArrayList<FriendChooserModel> models = new ArrayList<FriendChooserModel>();
		models.add(new FriendChooserModel(getString(R.string.best_friends)));
		// A friend can appear in several sections, but every row carries the username, so ticking
		// it in any section selects the same entry.
		for(String s : bests){
			String display = session.getDisplay(s);
			models.add(new FriendChooserModel(display, s));
		}
		models.add(new FriendChooserModel(getString(R.string.recent_friends)));
		for(String s : recents){
			String display = session.getDisplay(s);
			models.add(new FriendChooserModel(display, s));
		}
		models.add(new FriendChooserModel(getString(R.string.title_friends)));
		for(Map.Entry<String, String> m : sortedMap.entrySet()) {
			models.add(new FriendChooserModel(m.getKey(), m.getValue()));
		}

		return models;
	}

	public void addUsername(String username){
		// Skips a username already present, so a friend ticked in two sections is stored once.
		if(friends.contains(username) != true){
			friends.add(username);
		}
	}
	
	public void removeUsername(String username){
		// Removes the single stored copy, so that friend's rows in other sections show unticked
		// when they are drawn again.
		friends.remove(username);
	}
	
	public boolean isAdded(String username){
		return friends.contains(username);
	}
	
	/**
	 * Comparing "bob" with "Alice" gives 1, so "Alice" sorts first; "Bob" against "bob" ties
	 * ignoring case and falls back to compareTo, 'B' minus 'b' is -32, so "Bob" comes first.
	 */
	class FriendComparator implements Comparator<Object> {
		@Override
		public int compare(Object o1, Object o2)
		{
			String object1 = (String) o1;
			String object2 = (String) o2;
			// Maps compareToIgnoreCase to exactly -1 or 1, and keys equal ignoring case to compareTo.
			return object1.compareToIgnoreCase(object2) < 0 ? -1 : object1.compareToIgnoreCase(object2) > 0 ? 1 : object1.compareTo(object2);
		}
	}
	
}
