/*
 * Callback for a dialog button click; bindButton runs it before dismissing the dialog.
 */
package com.norvira.AndroidLDialog;

public interface DialogClickListener {
    public void onClick();
}
