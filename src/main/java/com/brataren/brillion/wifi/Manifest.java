/*
 * Exposes the custom permission name as a string constant, nested under a class named permission.
 */
package com.brataren.brillion.wifi;

/**
 * Permissions required to register the device in GCM.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.brataren.brillion.wifi.permission.C2D_MESSAGE";
    }
}
