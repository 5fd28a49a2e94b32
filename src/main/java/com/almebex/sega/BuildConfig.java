package com.almebex.sega;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
