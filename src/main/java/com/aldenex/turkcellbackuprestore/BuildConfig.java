package com.aldenex.turkcellbackuprestore;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
