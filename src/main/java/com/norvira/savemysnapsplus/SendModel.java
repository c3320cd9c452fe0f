/*
 * Holds one recipient-list row: a title and the value sent, or, from the one-argument constructor,
 * a header with a null value.
 */
package com.norvira.savemysnapsplus;

public class SendModel {
	
	private String title;
	private String value;
	public boolean isGroupHeader;
	
	public SendModel(String title, String value){
		this.isGroupHeader = false;
		this.title = title;
		this.value = value;
	}
	
	public SendModel(String title) {
		this(title, null);
		this.isGroupHeader = true;
	}

	public String getTitle(){
		return this.title;
	}
	
	public String getValue(){
		return this.value;
	}
	
}
