package info.selfcare.northpointpeds;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.clinicapp";
  public static final String BUILD_TYPE = "pub_prod";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "5.0.3";
}
