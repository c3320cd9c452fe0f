package net.sourceforge.ralsario;

public final class Manifest {
	public static final class permission {
		/**
		 * These values match the errorreporter Manifest class exactly, character for character.
		 */
		public static final java.lang.String C2D_MESSAGE="com.example.savemysnapsplus.permission.C2D_MESSAGE";
		public static final java.lang.String FLASHLIGHT="android.permission.FLASHLIGHT";
	}
}
