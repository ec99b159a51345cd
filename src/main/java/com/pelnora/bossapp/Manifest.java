/*
 * Holds the app's custom push message permission name as a constant.
 */
package com.pelnora.bossapp;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.pelnora.bossapp.permission.JPUSH_MESSAGE";
    }
}
