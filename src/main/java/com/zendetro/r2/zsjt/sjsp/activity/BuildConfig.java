package com.zendetro.r2.zsjt.sjsp.activity;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
