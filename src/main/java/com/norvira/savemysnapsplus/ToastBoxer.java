package com.norvira.savemysnapsplus;

import android.widget.Toast;

/**
 * Mutable holder for a single Toast; the field starts as null.
 */
public class ToastBoxer {
	public Toast toast = null;

	ToastBoxer() {
	}
}
