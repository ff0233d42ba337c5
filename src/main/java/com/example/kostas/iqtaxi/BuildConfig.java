package com.example.kostas.iqtaxi;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "gr.iqs.apollon";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "apollon";
  public static final int VERSION_CODE = 703;
  public static final String VERSION_NAME = "7.0.3";
}
