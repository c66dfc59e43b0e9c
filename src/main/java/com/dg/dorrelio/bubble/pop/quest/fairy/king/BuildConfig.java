package com.dg.dorrelio.bubble.pop.quest.fairy.king;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.dg.dorrelio.bubble.blast.adventure.ocean";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 17;
    public static final String VERSION_NAME = "1.0.16";
}
