package com.almerex.rescue.technician;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.almerex.rescue.technician.debug";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "0.9.15-debug";
  public static final int VERSION_CODE = 45;
  public static final String BASE_URL = "https://app.rescueservice.example/";
  public static final String UPDATE_MANIFEST_URL = System.getProperty("almerex.update.manifest", "https://download.rescueservice.example/app-version.json");
  public static final String DOWNLOAD_PAGE_URL = "https://download.rescueservice.example/";
  public static final String BEIAN_NO = "鄂ICP备2025125943号-2";
  public static final String BEIAN_URL = "https://beian.miit.gov.cn/";
  public static final String PRIVACY_URL = "https://rescueservice.example/privacy";
}
