/*
 * Holds one list entry that is either a story or a username header; the constructor used sets
 * isGroupHeader to tell them apart.
 */
package com.norvira.savemysnapsplus;

import com.habosa.javasnap.Story;

public class StoriesGroupModel {

	private String caption;
	private Story story;
	private String username;
	public boolean isGroupHeader = false;
	
	public StoriesGroupModel(Story story){
		this.story = story;
		this.isGroupHeader = false;
	}
	
	/**
	 * Header entries leave story null, so getStory returns null for them.
	 */
	public StoriesGroupModel(String username){
		this.username = username;
		this.isGroupHeader = true;
	}
	
	public String getUsername(){
		return this.username;
	}
	
	public Story getStory(){
		return this.story;
	}
	
}
