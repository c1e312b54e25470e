package com.prisator.halloweenfireflieshdlwp;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
