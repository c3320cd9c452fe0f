package com.norvira.AndroidLNavigationDrawer;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
