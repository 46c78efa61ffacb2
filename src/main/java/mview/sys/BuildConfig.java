package mview.sys;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
