package cn.torralor.exitpage.app;

import android.content.Context;

/**
 * Holds the host's application context. PeacockController sets it when the SDK starts, before any
 * ugc row is saved.
 */
public final class AppHolder {
    /**
     * Null until set. Being static, it lives as long as the process.
     */
    public static Context context;
}
