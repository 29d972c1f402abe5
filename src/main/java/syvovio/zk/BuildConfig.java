package syvovio.zk;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
