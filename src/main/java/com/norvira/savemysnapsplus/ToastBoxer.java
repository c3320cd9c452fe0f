package com.norvira.savemysnapsplus;

import android.widget.Toast;

/**
 * Mutable holder for a single Toast.
 */
public class ToastBoxer {
	public Toast toast = null;

	ToastBoxer() {
	}
}
