package com.zenridex;

/**
 * Constant for the permission name, in the app's own package namespace.
 */
public final class Manifest {
    public static final class permission {
        public static final String WRITE_ACCOUNTS="com.zenridex.permission.WRITE_ACCOUNTS";
    }

}
