/*
 * Holds permission name strings as constants in a nested class, so code refers to them by field
 * instead of literal.
 */
package de.zalvovo.app.errorreporter;

public final class Manifest {
	public static final class permission {
		public static final java.lang.String C2D_MESSAGE="com.example.savemysnapsplus.permission.C2D_MESSAGE";
		public static final java.lang.String FLASHLIGHT="android.permission.FLASHLIGHT";
	}
	
}
