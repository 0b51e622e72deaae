package tv.evs.Discovery;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
