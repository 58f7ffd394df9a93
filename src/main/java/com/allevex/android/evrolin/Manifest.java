package com.allevex.android.evrolin;

/**
 * Name of this package's C2D_MESSAGE permission used for GCM delivery.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.allevex.android.evrolin.permission.C2D_MESSAGE";
    }
}
