/*
 * Holds the C2D_MESSAGE permission name string for this package.
 */
package com.veldatro.urf;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.veldatro.urf.permission.C2D_MESSAGE";
    }
}
