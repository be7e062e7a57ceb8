package pl.Bo5;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
}
