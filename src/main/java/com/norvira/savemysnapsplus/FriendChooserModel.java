package com.norvira.savemysnapsplus;

/**
 * Holds one chooser row: a header with only a title, or a friend whose title is the display name
 * and whose value is the username.
 */
public class FriendChooserModel {
	
	public boolean isGroupHeader = false;
	private String title;
	private String value;
	
	public FriendChooserModel(String title) {
		// Header rows get a null value.
		this(title, null);
		isGroupHeader = true;
	}
	
	public FriendChooserModel(String title, String value) {
		this.title = title;
		this.value = value;
	}
	
	public String getTitle() { return title; }
	public String getValue() { return value; }
	
}
