package de.zalvovo.app.errorreporter;

public final class BuildConfig {

	public static final boolean DEBUG = false;

}
