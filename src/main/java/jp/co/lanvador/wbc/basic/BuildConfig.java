package jp.co.lanvador.wbc.basic;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
