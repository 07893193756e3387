package fr.quadavel.heimdall.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "fr.quadavel.heimdall.app.live";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "live";
  public static final int VERSION_CODE = 80311;
  public static final String VERSION_NAME = "8.3.11";
  public static final String SERVER_URL = "https://app-live.example";
}
