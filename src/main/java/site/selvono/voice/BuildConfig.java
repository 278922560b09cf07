package site.selvono.voice;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "site.selvono.voice";
  public static final String BUILD_TYPE = "debug";
  public static final String VOICE_API_BASE = "https://voiceapi.example";
  public static final boolean ALLOW_INSECURE_DEV = false;
  public static final String ADMOB_BANNER_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
  public static final String DARKLANDS_WEB_URL = "https://web.example/";
  public static final int VERSION_CODE = 12301;
  public static final String VERSION_NAME = "0.0.1";
}
