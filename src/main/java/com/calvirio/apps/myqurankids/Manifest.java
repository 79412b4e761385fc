/*
 * Declares the messaging permission name as a string constant.
 */
package com.calvirio.apps.myqurankids;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.calvirio.apps.myqurankids.permission.C2D_MESSAGE";
    }
}
