package cloud.tellevel.race;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cloud.tellevel.race";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.8";
  public static final String DEFAULT_WS_URL = "wss://race-server.example/race/ws";
}
