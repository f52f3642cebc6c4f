package com.zallavio.wordsinapic.norway;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
