package com.brarotra.superking;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.brarotra.superking";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 2530;
    public static final String VERSION_NAME = "3.0.109";
}
