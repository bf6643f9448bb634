package com.prirovel.app_idol;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.sollafen.member";
    public static final String BUILD_TYPE = "release";
    public static final String APP_ENV = "prod";
    public static final int VERSION_CODE = 135;
    public static final String VERSION_NAME = "3.3.0";
}
