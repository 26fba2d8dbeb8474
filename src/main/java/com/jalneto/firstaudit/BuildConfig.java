package com.jalneto.firstaudit;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.jalneto.firstaudit";
  
  public static final String BUILD_TYPE = "release";
  
  public static final boolean DEBUG = false;
  
  public static final String FLAVOR = "firstaudit";
  
  public static final int VERSION_CODE = 191;
  
  public static final String VERSION_NAME = "2.3.8";
}
