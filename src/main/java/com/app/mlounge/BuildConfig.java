package com.app.mlounge;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.app.mlounge";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 506;
    public static final String VERSION_NAME = "5.6";
}
