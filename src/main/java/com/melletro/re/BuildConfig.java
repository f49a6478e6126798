package com.melletro.re;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
