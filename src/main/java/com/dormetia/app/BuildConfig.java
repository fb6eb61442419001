package com.dormetia.app;

/**
 * Build-time constants for this APK.
 */
public final class BuildConfig {

    /** Server this build connects to by default. */
    public static final String DEFAULT_SERVER = "https://app-server.example";

    /** Android application id / package name of the installed app. */
    public static final String APPLICATION_ID = "com.dormetia.app";

    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "1.2.0";
    public static final int VERSION_CODE = 4;
}
