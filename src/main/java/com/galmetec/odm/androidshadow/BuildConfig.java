package com.galmetec.odm.androidshadow;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
