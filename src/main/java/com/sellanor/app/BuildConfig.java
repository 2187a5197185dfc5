package com.sellanor.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.sellanor.app";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "1.2.0";
    public static final int VERSION_CODE = 10;
    public static final String API_BASE_URL =
            System.getProperty("sellanor.api.base", "https://backend.example/api/v1/");
}
