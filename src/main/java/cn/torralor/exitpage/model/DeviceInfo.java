/*
 * Builds a snapshot of device and app attributes. Stable values come from a JSON string cached in
 * AppPrefs, and live values come from DeviceInfoCollector, Build, Locale and TimeZone. The
 * constructor fills the fields in order. toJson and toLegacyJson then serialize overlapping
 * subsets of them under two different key schemes, each with a fixed SDK version string. A JSON
 * parse failure stops the filling where it occurs, leaving the remaining fields at their defaults.
 */
package cn.torralor.exitpage.model;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import cn.torralor.exitpage.cache.DeviceInfoCollector;
import cn.torralor.exitpage.cache.SdkEnvironment;
import cn.torralor.exitpage.common.AppPrefs;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备信息数据模型
 *
 */

public final class DeviceInfo extends BaseBean {

    /**
     * 用户当前城市ID
     */
    public String cityId = "";
    /**
     * 操作系统名称
     */
    public String osName = "Android";
    /**
     * 用户包名
     */
    public String packageName = "";
    /**
     * CPU信息
     */
    public String cpu = "";
    /**
     * 用户app key
     */
    public String appKey = "";
    public String deviceId = "";
    /**
     * 用户app版本
     */
    public String appVersion = "";
    /**
     * 用户设备分辨率
     */
    public String resolution = "";
    /**
     * 网络接入方式
     */
    public String network = "";
    /**
     * 国家
     */
    public String country = "";
    /**
     * 操作系统版本
     */
    public String osVersion = "";
    /**
     * 设备型号
     */
    public String deviceModel = "";
    /**
     * 设备品牌
     */
    public String deviceBrand = "";
    /**
     * 经度
     */
    public double longitude;
    /**
     * 纬度
     */
    public double latitude;
    /**
     * 用户app版本号
     */
    public int versionCode;
    /**
     * 时区
     */
    public int timeZoneOffset;
    public int screenWidth;
    public int screenHeight;
    /**
     * 1 means rooted and 0 not; a cached is_root value takes precedence over the live check.
     */
    public int rootFlag = 0;

    public String carrier = "";
    public String language = "";
    public String channel = "";
    public String userAgent = "";

    public DeviceInfo(Context context) {
        DeviceInfoCollector collector = DeviceInfoCollector.getInstance(context);
        try {
            String jsonString = AppPrefs.getInstance(context).getConstantAdParams();
            // The first read only decides whether the collector must gather parameters. The
            // preference is read again afterwards so that anything gathered is used.
            if(TextUtils.isEmpty(jsonString))
                collector.collectDeviceInfo();
            jsonString = AppPrefs.getInstance(context).getConstantAdParams();
            JSONObject jobject = new JSONObject(jsonString);
            Location location = collector.getLastLocation();
            // Without a last known location, both coordinates are 0.
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            } else {
                longitude = 0;
                latitude = 0;
            }
            cityId = collector.getCityKey();
            // Cached values win. packageName falls back to this app's own package, and versionCode
            // and appVersion are then looked up for whichever package was chosen.
            packageName = jobject.has("pkg") ? jobject.getString("pkg") : context.getPackageName();
            versionCode = collector.getVersionCode(packageName);
            cpu = jobject.has("cpu") ? jobject.getString("cpu") : "";
            appKey = jobject.has("appkey") ? jobject.getString("appkey") : "";
            appVersion = collector.getVersionName(packageName);
            resolution = jobject.has("resolution") ? jobject.getString("resolution") : "";
            // Any connection that is not Wi-Fi is reported as 2G/3G.
            network = collector.isWifiConnected() ? "Wi-Fi" : "2G/3G";
            country = Locale.getDefault().getCountry();
            osVersion = Build.VERSION.RELEASE;
            deviceBrand = Build.BRAND;
            deviceModel = Build.MODEL;
            // Raw offset in whole hours, truncated toward zero. For example, UTC+5:30 is 19800000
            // ms, which gives 5. Daylight saving is not included in the raw offset.
            timeZoneOffset = TimeZone.getDefault().getRawOffset() / (1000 * 3600);
            carrier = collector.getOperator();
            // getInt throws JSONException if a cached is_root value is not numeric, which leaves
            // all later fields at their defaults.
            rootFlag = jobject.has("is_root") ? jobject.getInt("is_root") : (DeviceInfoCollector.isRooted() ? 1 : 0);
            language = Locale.getDefault().getLanguage();
            channel = collector.getChannel();
            screenWidth = collector.getLaunchCount();
            screenHeight = collector.consumeLaunchCount();
            userAgent = SdkEnvironment.getInstance().getUserAgent();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Newer key scheme. It omits cpu, timeZoneOffset, rootFlag, userAgent and the screen fields.
     */
    public final JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            // JSONObject rejects NaN or infinite doubles with JSONException, which would skip
            // every later key.
            object.put("lat", latitude);
            object.put("lon", longitude);
            object.put("city_id", cityId);
            object.put("os", osName);
            object.put("pkg", packageName);
            object.put("vercode", versionCode);
            object.put("appkey", appKey);
            // The SDK version is a literal repeated in toLegacyJson; the two are only consistent
            // if both are changed together.
            object.put("sdk_version", "v122");
            object.put("app_version", appVersion);
            object.put("resolution", resolution);
            object.put("access", network);
            object.put("country", country);
            object.put("os_version", osVersion);
            object.put("device_model", deviceModel);
            object.put("device_brand", deviceBrand);
            object.put("carrier", carrier);
            object.put("language", language);
            object.put("channel", channel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Short-key scheme. Compared with toJson it adds tz and ua, but leaves out appKey; cpu,
     * rootFlag and the screen fields are omitted as well.
     */
    public final JSONObject toLegacyJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("lat", latitude);
            jsonObject.put("lon", longitude);
            jsonObject.put("city", cityId);
            jsonObject.put("os", osName);
            jsonObject.put("os_ver", osVersion);
            jsonObject.put("pkg", packageName);
            jsonObject.put("ver_code", versionCode);
            jsonObject.put("sdk_ver", "v122");
            jsonObject.put("app_ver", appVersion);
            jsonObject.put("r", resolution);
            jsonObject.put("network", network);
            jsonObject.put("country", country);
            jsonObject.put("spec", deviceModel);
            jsonObject.put("brand", deviceBrand);
            jsonObject.put("tz", timeZoneOffset);
            jsonObject.put("sp", carrier);
            jsonObject.put("lang", language);
            jsonObject.put("channel", channel);
            jsonObject.put("ua", userAgent);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
