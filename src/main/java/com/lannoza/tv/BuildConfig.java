package com.lannoza.tv;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.lannoza.tv";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "produccion";

  public static final int VERSION_CODE = 3;

  public static final String VERSION_NAME = "1.0.3";

  // Field from product flavor: produccion
  public static final String BASE = "https://pantallas-tv.example";

  // Field from product flavor: produccion
  public static final String CANAL = "produccion";
}
