package com.caltator.reviewwizard.rentlite;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
