package ch.garlevo.ws.garlevo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ch.garlevo.ws.garlevo";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 23;
  public static final String VERSION_NAME = "2.5.1";
  public static final String SERVER_URL = "https://api.newsstand.example/service.php";
  public static final Integer DATABASE_VERSION = 19;
  public static final String DATABASE_NAME = "garleVo.db";
  public static final String SUPPORT_PHONE_NUMBER = "+41 00 555 01 00";
  public static final String SUPPORT_EMAIL_ADDRESS = "support@association.example";
  public static final String PRIVACY_LINK = "https://association.example/datenschutz";
  public static final String DISCLOSURE_LINK = "https://association.example/impressum";
  public static final String VISORAPPS_LINK = "https://developer.example";
  public static final String TBECKER_LINK = "https://illustrator.example";
}
