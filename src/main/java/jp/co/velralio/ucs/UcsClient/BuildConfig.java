package jp.co.velralio.ucs.UcsClient;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "jp.co.velralio.ucs.UcsClient";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "production";
    public static final int VERSION_CODE = 300030001;
    public static final String VERSION_NAME = "3.3.1";
    public static final String SECRET_KEY = "YOUR_SECRET_KEY";
    public static final Boolean IS_BETA = false;
    public static final Boolean IS_CITEST = false;
    public static final Boolean IS_DEV1 = false;
    public static final Boolean IS_PRODUCTION = true;
    public static final Boolean IS_SCREEN_TEST = false;
    public static final Boolean IS_STAGING = false;
}
