package cn.torralor.exitpage.cache;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import cn.torralor.exitpage.common.AppPrefs;
import cn.torralor.exitpage.model.DeviceInfo;

import java.io.File;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备信息收集：常量参数、设备标识与待上传的ugc统计
 */
public final class DeviceInfoCollector {
    /**
     * Keeps only the application context, so the static instance holds no activity.
     */
    private static DeviceInfoCollector instance;
    private final Context context;
    private final AppPrefs prefs;

    private DeviceInfoCollector(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = AppPrefs.getInstance(this.context);
    }

    /**
     * Lazy and unsynchronized like AppPrefs; only the first context's application context is kept.
     */
    public static DeviceInfoCollector getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfoCollector(context);
        }
        return instance;
    }

    /**
     * Stores the constant request parameters as JSON in AppPrefs: appid and publisher from the
     * manifest meta-data APPID and PUBLISHER ("" when absent), pkg, cpu, appkey (the appid),
     * resolution ("width*height" in pixels) and is_root (1 or 0).
     */
    public final void collectDeviceInfo() {
        JSONObject json = new JSONObject();
        try {
            String appId = "";
            String publisher = "";
            try {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle metaData = appInfo.metaData;
                if (metaData != null) {
                    // Meta-data values need not be strings, and String.valueOf keeps the text form
                    // of a number or a boolean.
                    if (metaData.get("APPID") != null)
                        appId = String.valueOf(metaData.get("APPID"));
                    if (metaData.get("PUBLISHER") != null)
                        publisher = String.valueOf(metaData.get("PUBLISHER"));
                }
            } catch (PackageManager.NameNotFoundException e) {
                // appid and publisher then stay "", but the other keys are still stored.
                e.printStackTrace();
            }
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            json.put("appid", appId);
            json.put("publisher", publisher);
            json.put("pkg", context.getPackageName());
            json.put("cpu", Build.CPU_ABI);
            json.put("appkey", appId);
            json.put("resolution", metrics.widthPixels + "*" + metrics.heightPixels);
            json.put("is_root", isRooted() ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Stored even after a JSONException, holding whatever keys were put before it.
        prefs.setConstantAdParams(json.toString());
    }

    /**
     * Last known network or GPS position; null when none is known or location is not allowed.
     */
    public final Location getLastLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // The network fix is taken whenever one exists, without comparing its age to the GPS
            // fix.
            Location location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location == null) {
                location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            return location;
        } catch (Exception e) {
            return null;
        }
    }

    public final String getCityKey() {
        return prefs.getCurCityKey();
    }

    /**
     * 0 when the package is not installed.
     */
    public final int getVersionCode(String pkg) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(pkg, 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * "" when the package is not installed or has no version name.
     */
    public final String getVersionName(String pkg) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(pkg, 0);
            return info.versionName != null ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Compares the network type, not HttpHelper.isWifi's type name, which can be null.
     */
    public final boolean isWifiConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // Returns false when there is no active network.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Name of the mobile network operator, "" when unknown.
     */
    public final String getOperator() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm.getNetworkOperatorName();
        return operator != null ? operator : "";
    }

    /**
     * True when an su binary exists in one of the usual places.
     */
    public static boolean isRooted() {
        // Only checks that a file exists at the path, not that it can run.
        String[] paths = {
                "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su"
        };
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The publisher stored in the constant parameters (manifest PUBLISHER).
     */
    public final String getChannel() {
        try {
            // Stored text that is not a JSON object, an empty string included, gives "". A missing
            // publisher key also gives "".
            return new JSONObject(prefs.getConstantAdParams()).optString("publisher");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Launches counted in AppPrefs start_num (1 when nothing is stored).
     */
    public final int getLaunchCount() {
        return prefs.getStartNum();
    }

    /**
     * Returns the launch count and starts counting again from 0.
     */
    public final int consumeLaunchCount() {
        int count = prefs.getStartNum();
        prefs.setStartNum(0);
        return count;
    }

    /**
     * 上传统计明文. The ugc rows counted since the last snapshot are stored with the device data
     * and stay time as one uuidDataCache row of type 0, and their counters are reset. The text is
     * a JSON array of the stored type 0 rows (at most 30), which StatsUploader deletes once the
     * collector accepts them; "" when there is nothing to upload.
     */
    public final String getUploadData() {
        // Called for its effect before the static AdDatabase calls, and the returned instance is
        // not kept.
        AdDatabase.getInstance(context);
        JSONArray ugcList = new JSONArray();
        try {
            // The snapshot insert and the ugc reset share one transaction, which is marked
            // successful only when no JSONException occurs. The stay time lives in AppPrefs,
            // outside the transaction.
            AdDatabase.beginTransaction();
            Cursor cursor = AdDatabase.queryAllUgc();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // Columns follow UgcColumns.ALL: 1 id, 2 pkg, 3-6 v c l s, 7 times,
                        // 9 page, 10 key, 12 dexid, 13 ngis, 14 type, 15 callbackData.
                        int v = cursor.getInt(3);
                        int c = cursor.getInt(4);
                        int l = cursor.getInt(5);
                        int s = cursor.getInt(6);
                        int times = cursor.getInt(7);
                        // In a do-while, continue jumps to the condition, so moveToNext still
                        // runs. Rows whose counters are all 0 are left out.
                        if (v == 0 && c == 0 && l == 0 && s == 0 && times == 0) {
                            continue;
                        }
                        JSONObject item = new JSONObject();
                        item.put("id", cursor.getInt(1));
                        item.put("pkg", cursor.getString(2));
                        item.put("V", v);
                        item.put("C", c);
                        item.put("L", l);
                        item.put("S", s);
                        item.put("times", times);
                        item.put("page", cursor.getInt(9));
                        item.put("key", cursor.getString(10));
                        item.put("dexid", cursor.getString(12));
                        item.put("ngis", cursor.getString(13));
                        item.put("type", cursor.getString(14));
                        item.put("callbackData", cursor.getString(15));
                        ugcList.put(item);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            int stayTime = prefs.getStayTime();
            // Stay time alone is enough, and the snapshot is then written with an empty ugc array.
            if (ugcList.length() > 0 || stayTime > 0) {
                JSONObject constantParams = new JSONObject();
                // With nothing stored the object stays empty, so appid and publisher become "".
                if (!TextUtils.isEmpty(prefs.getConstantAdParams()))
                    constantParams = new JSONObject(prefs.getConstantAdParams());
                JSONObject data = new JSONObject();
                data.put("appid", constantParams.optString("appid"));
                data.put("publisher", constantParams.optString("publisher"));
                // These getters may read the phone and write AppPrefs while the transaction is
                // open.
                data.put("imei", getImei());
                data.put("android_id", getAndroidId());
                data.put("virtual_id", getVirtualId());
                data.put("client_info", new DeviceInfo(context).toJson());
                data.put("stay_time", stayTime);
                data.put("resp_time", prefs.getLastRespTime());
                data.put("time", System.currentTimeMillis());
                data.put("ugc", ugcList);
                AdDatabase.insertUuidData(UUID.randomUUID().toString(), data.toString(), 0);
                AdDatabase.resetUgcUploadFlags();
                prefs.resetStayTime();
            }
            // Reached only when nothing above threw a JSONException.
            AdDatabase.markTransactionSuccessful();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            AdDatabase.endTransactionSafely();
        }

        JSONArray pending = new JSONArray();
        // Reads every stored type 0 row, including older snapshots not yet accepted, so a snapshot
        // stays in the result until it is deleted.
        Cursor cursor = AdDatabase.queryUuidData(0);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    try {
                        // Column 2 is data in the uuidDataCache layout. A row whose data is not
                        // valid JSON is left out here but stays stored.
                        pending.put(new JSONObject(cursor.getString(2)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // Returns "" rather than "[]" when there is nothing to send.
        if (pending.length() == 0) {
            return "";
        }
        return pending.toString();
    }

    /**
     * The device identifiers below are read from AppPrefs; an empty one is collected and stored
     * when allowed (the telephony ones need READ_PHONE_STATE). "" when unknown.
     */
    public final String getImei() {
        if (TextUtils.isEmpty(prefs.getImei())) {
            // readPhoneId gives null without permission, and that null is what gets stored.
            prefs.setImei(readPhoneId(0));
        }
        return prefs.getImei();
    }

    public final String getImsi() {
        if (TextUtils.isEmpty(prefs.getImsi())) {
            prefs.setImsi(readPhoneId(1));
        }
        return prefs.getImsi();
    }

    public final String getIccid() {
        if (TextUtils.isEmpty(prefs.getIccid())) {
            prefs.setIccid(readPhoneId(2));
        }
        return prefs.getIccid();
    }

    public final String getAndroidId() {
        if (TextUtils.isEmpty(prefs.getAndroidId())) {
            // Once a non-empty value is stored, the system setting is not read again.
            prefs.setAndroidId(Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID));
        }
        return prefs.getAndroidId();
    }

    /**
     * The imei (0), imsi (1) or iccid (2); null without READ_PHONE_STATE or when the system refuses.
     */
    private String readPhoneId(int which) {
        if (!PermissionUtil.hasPhoneState(context)) {
            return null;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // Any which other than 0 or 1 reads the SIM serial number.
            return which == 0 ? tm.getDeviceId() : which == 1 ? tm.getSubscriberId() : tm.getSimSerialNumber();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * A random id made once and kept in AppPrefs.
     */
    public final String getVirtualId() {
        String virtualId = prefs.getVirtualId();
        if (TextUtils.isEmpty(virtualId)) {
            // Made only while none is stored, so it keeps its value for as long as AppPrefs keeps
            // it.
            virtualId = UUID.randomUUID().toString();
            prefs.setVirtualId(virtualId);
        }
        return virtualId;
    }

    public final String getMac() {
        if (TextUtils.isEmpty(prefs.getMac())) {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Stored as returned. Once the stored value is non-empty, the system is not asked
            // again.
            prefs.setMac(wifi.getConnectionInfo().getMacAddress());
        }
        return prefs.getMac();
    }
}
