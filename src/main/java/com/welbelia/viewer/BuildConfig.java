package com.welbelia.viewer;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
