/*
 * Declares one permission name constant, a string for this package's C2D_MESSAGE permission.
 */
package com.caltavex.livesubcountandroid;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "com.caltavex.livesubcountandroid.permission.C2D_MESSAGE";
    }
}
