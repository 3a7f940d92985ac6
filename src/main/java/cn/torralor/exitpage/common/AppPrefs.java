/*
 * Wraps one private SharedPreferences file for the whole process. It stores device identifiers, ad
 * parameters, timestamps and counters. Callers get the single instance through getInstance, which
 * binds it to the application context. Each setter writes through one shared Editor and saves at
 * once: with apply on Gingerbread and later, or with commit before that. Getters read directly
 * from the preferences with fixed defaults. The oaid, aaid and df_id getters fall back to
 * FileCache when nothing non-empty is stored.
 */
package cn.torralor.exitpage.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import cn.torralor.exitpage.cache.AdHelper;
import cn.torralor.exitpage.imageloader.FileCache;

public final class AppPrefs {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AppPrefs instance;
    /**
     * Holds the application context, so the singleton does not keep a reference to an Activity
     * passed in by a caller.
     */
    private Context appContext;
    SharedPreferences preferences;
    /**
     * One editor is reused by every setter; each setter saves right after its put.
     */
    SharedPreferences.Editor editor;
    /**
     * Name of the preferences file. Changing it would leave every value already stored on a device
     * unreachable.
     */
    private String prefName = "suishen_ad_pramas";
    /**
     * Prefix of the per-index switch keys; isSwitcherDexEnabled builds the same prefix, so index
     * 13 gives the key switcher_dex13.
     */
    public final String switcherDexKey = "switcher_dex";
    /**
     * Same key as the literal written by setLastResumeTime.
     */
    private final String lastResumeTimeKey = "LastResumeTime";
    /**
     * Same key as the literal used by setAdDataUpdated and isAdDataUpdated.
     */
    private final String adDataUpdatedKey = "isAdDataUpdated";
    /**
     * Same key as the literal used by setClearZhwnlUgcTime and getClearZhwnlUgcTime.
     */
    final String clearUgcTimeKey = "ClearZhwnlUGCTime";

    private AppPrefs(Context context) {
        this.appContext = context.getApplicationContext();
        this.preferences = this.appContext.getSharedPreferences(this.prefName, Context.MODE_PRIVATE);
        this.editor = this.preferences.edit();
    }

    /**
     * Lazy singleton: only the context from the first call is kept, and later calls ignore their
     * argument.
     */
    public static AppPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new AppPrefs(context);
        }
        return instance;
    }

    public final String getConstantAdParams() {
        return this.preferences.getString("constantAdParams", "");
    }

    /**
     * Stored as an int; getLastRespTime returns 0 until a value has been saved.
     */
    public final void setLastRespTime(int millis) {
        this.editor.putInt("lastRespTime", millis);
        // apply exists only from Gingerbread on, so older systems fall back to a blocking commit.
        // Every other setter uses the same switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            this.editor.apply();
        } else {
            this.editor.commit();
        }
    }

    public final void setLastUploadUgcTime(long time) {
        this.editor.putLong("lastUploadUgcTime", time);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            this.editor.apply();
        } else {
            this.editor.commit();
        }
    }

    public final void setConstantAdParams(String params) {
        this.editor.putString("constantAdParams", params);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            this.editor.apply();
        } else {
            this.editor.commit();
        }
    }

    /**
     * Writes the key that isSwitcherDexEnabled(13) reads.
     */
    public final void setSwitcherDex13(boolean enabled) {
        this.editor.putBoolean("switcher_dex13", enabled);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            this.editor.apply();
        } else {
            this.editor.commit();
        }
    }

    /**
     * Only ever stores true; this class has no method that clears or reads this flag.
     */
    public final void markExtendedParamsAdded() {
        this.editor.putBoolean("isExtendedParamsAdd_v122", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            this.editor.apply();
        } else {
            this.editor.commit();
        }
    }

    /**
     * Chains the put and the save in one expression, which has the same effect as the two-step
     * setters. UploadStatsThread stores the current wall-clock time here after each scheduled
     * upload.
     */
    public final void setLastScheduleUploadTime(long time) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            this.editor.putLong("LastScheduleUploadTime", time).apply();
        } else {
            this.editor.putLong("LastScheduleUploadTime", time).commit();
        }
    }

    public final void setImei(String imei) {
        this.editor.putString("imei", imei);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            this.editor.apply();
        } else {
            this.editor.commit();
        }
    }

    public final void setCurAdMode(boolean isMode) {
        this.editor.putBoolean("curAdMode", isMode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            this.editor.apply();
        } else {
            this.editor.commit();
        }
    }

    /**
     * Defaults to true, so a switch is on until false has been stored. For example, index 5 reads
     * switcher_dex5, which is the check isSwitcher5Enabled makes.
     */
    public final boolean isSwitcherDexEnabled(int dexIndex) {
        return this.preferences.getBoolean("switcher_dex" + dexIndex, true);
    }

    public final String getImei() {
        return this.preferences.getString("imei", "");
    }

    /**
     * Read-modify-write on the running total. For example, a stored 3000 plus millis 1500 saves
     * 4500. The log shows the old total, because both reads happen before the put.
     */
    public final void addStayTime(int millis) {
        AdHelper.logInfo("onVisibile Time >>last: " + getStayTime() + " >>now: " + millis);
        this.editor.putInt("stayTime", getStayTime() + millis);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            this.editor.apply();
        } else {
            this.editor.commit();
        }
    }

    public final void setLastResumeTime(long time) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            this.editor.putLong("LastResumeTime", time).apply();
        } else {
            this.editor.putLong("LastResumeTime", time).commit();
        }
    }

    public final void setMac(String mac) {
        this.editor.putString("mac", mac);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            this.editor.apply();
        } else {
            this.editor.commit();
        }
    }

    public final void setAdDataUpdated(boolean isUpdated) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            this.editor.putBoolean("isAdDataUpdated", isUpdated).apply();
        } else {
            this.editor.putBoolean("isAdDataUpdated", isUpdated).commit();
        }
    }

    public final String getMac() {
        return this.preferences.getString("mac", "");
    }

    public final void setStartNum(int num) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            this.editor.putInt("start_num", num).apply();
        } else {
            this.editor.putInt("start_num", num).commit();
        }
    }

    public final void setClearZhwnlUgcTime(long time) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            this.editor.putLong("ClearZhwnlUGCTime", time).apply();
        } else {
            this.editor.putLong("ClearZhwnlUGCTime", time).commit();
        }
    }

    public final void setImsi(String imsi) {
        this.editor.putString("imsi", imsi);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            this.editor.apply();
        } else {
            this.editor.commit();
        }
    }

    /**
     * Returns an empty string whenever AdHelper.enabled is false, even if an IMSI has been stored.
     */
    public final String getImsi() {
        return AdHelper.enabled ? this.preferences.getString("imsi", "") : "";
    }

    public final void setIccid(String iccid) {
        this.editor.putString("iccid", iccid);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            this.editor.apply();
        } else {
            this.editor.commit();
        }
    }

    public final String getIccid() {
        return this.preferences.getString("iccid", "");
    }

    public final void setAndroidId(String id) {
        this.editor.putString("android_id", id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            this.editor.apply();
        } else {
            this.editor.commit();
        }
    }

    public final String getAndroidId() {
        return this.preferences.getString("android_id", "");
    }

    public final void setVirtualId(String virtualId) {
        this.editor.putString("virtual_id", virtualId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            this.editor.apply();
        } else {
            this.editor.commit();
        }
    }

    public final String getVirtualId() {
        return this.preferences.getString("virtual_id", "");
    }

    public final void setWidth(String width) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            this.editor.putString("width", width).apply();
        } else {
            this.editor.putString("width", width).commit();
        }
    }

    /**
     * Defaults to 0; this class never writes the uid key.
     */
    public final long getUid() {
        return this.preferences.getLong("uid", 0);
    }

    public final void setHeight(String height) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            this.editor.putString("height", height).apply();
        } else {
            this.editor.putString("height", height).commit();
        }
    }

    public final int getLastRespTime() {
        return this.preferences.getInt("lastRespTime", 0);
    }

    public final String getCurCityKey() {
        return this.preferences.getString("curCiryKey", "");
    }

    public final boolean isSwitcher5Enabled() {
        return isSwitcherDexEnabled(5);
    }

    public final boolean isCurAdMode() {
        return this.preferences.getBoolean("curAdMode", false);
    }

    public final int getStayTime() {
        return this.preferences.getInt("stayTime", 0);
    }

    /**
     * Sets the total that addStayTime accumulates back to zero.
     */
    public final void resetStayTime() {
        this.editor.putInt("stayTime", 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            this.editor.apply();
        } else {
            this.editor.commit();
        }
    }

    public final boolean isAdDataUpdated() {
        return this.preferences.getBoolean("isAdDataUpdated", false);
    }

    public final long getClearZhwnlUgcTime() {
        return this.preferences.getLong("ClearZhwnlUGCTime", 0);
    }

    /**
     * Defaults to 1, not 0, when no start count has been stored.
     */
    public final int getStartNum() {
        return this.preferences.getInt("start_num", 1);
    }

    /**
     * A stored non-empty value is returned as is; a missing or empty preference falls back to the
     * FileCache entry named oaid.
     */
    public final String getOaid() {
        String stored = this.preferences.getString("oaid", "");
        if (!TextUtils.isEmpty(stored)) {
            return stored;
        }
        return FileCache.getInfo("oaid");
    }

    public final String getAaid() {
        String stored = this.preferences.getString("aaid", "");
        if (!TextUtils.isEmpty(stored)) {
            return stored;
        }
        return FileCache.getInfo("aaid");
    }

    /**
     * The preference key is df_id, but the FileCache fallback is looked up under dfid.
     */
    public final String getDfId() {
        String stored = this.preferences.getString("df_id", "");
        if (!TextUtils.isEmpty(stored)) {
            return stored;
        }
        return FileCache.getInfo("dfid");
    }
}
