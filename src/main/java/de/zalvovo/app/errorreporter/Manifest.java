package de.zalvovo.app.errorreporter;

public final class Manifest {
	public static final class permission {
		/**
		 * The permission name carries another package's prefix, not de.zalvovo.app.errorreporter.
		 */
		public static final java.lang.String C2D_MESSAGE="com.example.savemysnapsplus.permission.C2D_MESSAGE";
		public static final java.lang.String FLASHLIGHT="android.permission.FLASHLIGHT";
	}
	
}
