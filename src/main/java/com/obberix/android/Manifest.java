/*
 * Holds permission name strings as constants, grouped in a nested permission class.
 */
package com.obberix.android;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.obberix.android.permission.C2D_MESSAGE";
        public static final java.lang.String FLASHLIGHT="android.permission.FLASHLIGHT";
        public static final java.lang.String PRIVATE="com.obberix.android.PRIVATE";
    }
}
