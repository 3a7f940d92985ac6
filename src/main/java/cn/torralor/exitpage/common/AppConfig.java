package cn.torralor.exitpage.common;

import android.content.Context;

/**
 * Settings shared by the loaders and views. The four tab keys stay "" until the server names them.
 */
public final class AppConfig {
    /**
     * Default limitTime of a cached ad, in milliseconds (one day), used when the server sends none.
     */
    public static long cacheDuration = 24 * 60 * 60 * 1000L;
    /**
     * True when the exit page's categories are known, so its tabs are shown.
     */
    public static boolean hasCategories = false;
    /**
     * Keys of the exit page's first to fourth category, in the order of AdPage's top, bottom, middle
     * and float ads.
     */
    public static String topKey = "";
    public static String bottomKey = "";
    public static String middleKey = "";
    public static String floatKey = "";
    /**
     * Key of the exit page's current category.
     */
    public static String currentCategoryKey = "";
    /**
     * Key of ListAdView's visible tab: "games", "appList" or "must".
     */
    public static String appListKey = "";
    /**
     * Titles of ListAdView's three tabs; XmlPageParser replaces them with the server's names.
     */
    public static String[] categories = {"游戏", "应用", "必备"};
    /**
     * Has no default value, so it is 0 until something assigns it.
     */
    public static int screenWidth;
    /**
     * Writable folder ending in "/". PeacockController points it at the app's cache folder when the
     * SDK starts; before that it is under java.io.tmpdir.
     */
    public static String cacheDir = System.getProperty("java.io.tmpdir") + "/exitpage/";

    /**
     * One action per host package, so two apps with the SDK do not trigger each other's uploads.
     */
    public static String getBroadcastAction(Context context) {
        // For the package a.b the action is "a.b.exitpage.UPLOAD".
        return context.getPackageName() + ".exitpage.UPLOAD";
    }
}
