/*
 * Holds permission name strings as constants, nested in the permission class, for other code to
 * refer to.
 */
package com.norvira.AndroidLNavigationDrawer;

/**
 * Permission name constants.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.example.savemysnapsplus.permission.C2D_MESSAGE";
        public final static String FLASHLIGHT = "android.permission.FLASHLIGHT";
    }
}
