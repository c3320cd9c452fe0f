package com.norvira.savemysnapsplus;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
