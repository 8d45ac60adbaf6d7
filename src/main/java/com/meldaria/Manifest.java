/*
 * Holds one messaging permission name in a nested permission class.
 */
package com.meldaria;

public final class Manifest {

    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.amazon.mysampleapp.permission.C2D_MESSAGE";
    }
}
