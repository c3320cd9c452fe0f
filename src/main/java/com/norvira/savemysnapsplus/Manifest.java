/*
 * Holds string constants naming this package's push-message permission and the flashlight
 * permission.
 */
package com.norvira.savemysnapsplus;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.norvira.savemysnapsplus.permission.C2D_MESSAGE";
        public static final String FLASHLIGHT="android.permission.FLASHLIGHT";
    }
}
