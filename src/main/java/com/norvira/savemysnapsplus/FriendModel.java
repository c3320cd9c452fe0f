package com.norvira.savemysnapsplus;

/**
 * Holds one friends-list row: either a section header with only a title, or a friend with username
 * and display name and a null title.
 */
public class FriendModel {
	
	public boolean isGroupHeader = false;
	private String title;
	private String username;
	private String display;
	
	/**
	 * The one-argument form marks a header; username and display stay null.
	 */
	public FriendModel(String title) {
		this.title = title;
		isGroupHeader = true;
	}
	
	public FriendModel(String username, String display) {
		this.username = username;
		this.display = display;
	}
	
	public String getTitle() { return title; }
	public String getUsername() { return username; }
	public String getDisplay() { return display; }
	
}
