/*
 * Holds one custom permission name as a compile-time string constant for the app.
 */
package com.dorvaza.signit;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.dorvaza.signit.permission.C2D_MESSAGE";
    }
}
