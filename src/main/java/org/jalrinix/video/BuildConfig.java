package org.jalrinix.video;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String LIBRARY_PACKAGE_NAME = "org.jalrinix.video";
    public static final String BUILD_TYPE = "debug";
    public static final boolean MEDIA_DEBUG = false;
}
