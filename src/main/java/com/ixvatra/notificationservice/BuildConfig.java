package com.ixvatra.notificationservice;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
