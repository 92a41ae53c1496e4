package com.telvovel.ezscrub;

/**
 * Build-time constants for the application.
 */
public final class BuildConfig {
    /**
     * The build type this application was built with.
     */
    public static final String BUILD_TYPE = "release";

    /**
     * Indicates whether or not the current application
     * was built in debug mode.
     */
    public static final boolean DEBUG = false;

    /**
     * The application identifier.
     */
    public static final String APPLICATION_ID = "com.telvovel.ezscrub";

    /**
     * The version code of the current application.
     */
    public static final int VERSION_CODE = 2;

    /**
     * The version name of the current application.
     */
    public static final String VERSION_NAME = "0.2.0";
}
