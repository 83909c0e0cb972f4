package com.brataren.brillion.wifi;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
