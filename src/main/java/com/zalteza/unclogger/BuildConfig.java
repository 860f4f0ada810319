package com.zalteza.unclogger;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
