/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.dorvirel.cooling.master.device.heat;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dorvirel.cooling.master.device.heat.permission.C2D_MESSAGE";
    }
}
