package com.mellelia.unizip;

public final class BuildConfig {

    /**
     * デバッグビルドかどうか。
     */
    public static final boolean DEBUG = true;
}
