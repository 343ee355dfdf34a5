package com.zalbemex;

/**
 * Holds the custom C2D_MESSAGE permission name for the com.zalbemex package.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.zalbemex.permission.C2D_MESSAGE";
    }
}
