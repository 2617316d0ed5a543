package io.prilerex.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "io.prilerex.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 18;
    public static final String VERSION_NAME = "0.6.0-beta";
    public static final boolean WEB_BILLING_ENABLED = true;
}
