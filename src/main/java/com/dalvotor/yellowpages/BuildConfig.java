package com.dalvotor.yellowpages;

public final class BuildConfig {
  public final static boolean DEBUG = Boolean.parseBoolean("true");
}
