package com.taltavel.babynet;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
