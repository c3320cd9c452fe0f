/*
 * Callback interface with one method that receives a String when a click happens.
 */
package com.norvira.AndroidLDialog;

public interface TextDialogClickListener {

	public void onClick(String text);
	
}
