package com.norlerix.dindin;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
