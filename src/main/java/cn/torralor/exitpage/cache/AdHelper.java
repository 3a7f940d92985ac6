package cn.torralor.exitpage.cache;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.Log;

import cn.torralor.exitpage.common.ApiUrls;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Switches, ad server URLs, logging and small view helpers shared by the SDK.
 */
public final class AdHelper {
    private static final String TAG = "ExitPage";

    /**
     * True when the system property "exitpage.testServer" is "true": ApiUrls then picks the test
     * hosts. ApiUrls reads this field and sdkFlag in its own static init, so both are declared
     * before adsUrl, which reads ApiUrls. When ApiUrls is touched before this class, adsUrl is
     * built while ApiUrls is still initializing and reads its base as null, so AdHelper must be
     * loaded first (every upload in StatsUploader logs through it before it reads ApiUrls).
     */
    public static boolean testServer = Boolean.getBoolean("exitpage.testServer");
    /**
     * Selects the second set of hosts in ApiUrls when testServer is off.
     */
    public static boolean sdkFlag = false;
    /**
     * When false, AppPrefs.getImsi returns "" whatever is stored.
     */
    public static boolean enabled = true;

    /**
     * Built once when the class initializes, so changing testServer or sdkFlag later leaves these
     * URLs unchanged.
     */
    public static String adsUrl = ApiUrls.apiBaseUrl + "ads";
    public static String adsPoolUrl = ApiUrls.apiBaseUrl + "ads/pool";

    /**
     * Cache key of an alert type's ad, for example "sys" gives "sys_alert".
     */
    public static String appendAlertSuffix(String type) {
        // A null type gives "null_alert".
        return type + "_alert";
    }

    /**
     * Adds the parameters every ad request carries after its own ones. Without constantParams the
     * values stored from the manifest and the screen are left out.
     */
    public static void fillCommonParams(Context context, Map params, JSONObject constantParams)
            throws JSONException {
        // Each put replaces any value under the same key, so these common values override ones the
        // caller set.
        DeviceInfoCollector collector = DeviceInfoCollector.getInstance(context);
        if (constantParams != null) {
            // getString throws JSONException when a key is missing. Any keys put before that point
            // stay in params.
            params.put("pkg", constantParams.getString("pkg"));
            params.put("appkey", constantParams.getString("appkey"));
            params.put("resolution", constantParams.getString("resolution"));
        }
        params.put("vercode", String.valueOf(collector.getVersionCode(context.getPackageName())));
        params.put("os", "Android");
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("sdk_version", "v122");
        // Anything but an active Wi-Fi connection, including no network at all, is reported as
        // "2G/3G".
        params.put("network", collector.isWifiConnected() ? "Wi-Fi" : "2G/3G");
        params.put("lang", Locale.getDefault().getLanguage());
    }

    public static void logInfo(String msg) {
        Log.i(TAG, msg);
    }

    public static void logUgc(String msg) {
        Log.i(TAG + " UGC", msg);
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Rounded to the nearest pixel.
     */
    public static int dpToPx(Context context, float dp) {
        // For example, 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, which is 5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Text colour: the given colour when pressed, checked or selected, gray otherwise.
     */
    public static ColorStateList createStateColorList(int color) {
        // ColorStateList uses the first matching entry, so the empty set, which matches every
        // state, must stay last.
        int[][] states = new int[][] {
                new int[] {
                    android.R.attr.state_pressed
                }, new int[] {
                    android.R.attr.state_checked
                }, new int[] {
                    android.R.attr.state_selected
                }, new int[] {}
        };
        int[] colors = new int[] {
                color, color, color, Color.GRAY
        };
        return new ColorStateList(states, colors);
    }

    /**
     * Nine-patch drawable from an image file; null when the file is missing or carries no
     * nine-patch chunk (only images compiled by aapt carry one).
     */
    public static NinePatchDrawable loadNinePatch(Context context, String path) {
        // A file that exists but cannot be decoded also gives null, through decodeFile.
        if (!new File(path).exists()) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        byte[] chunk = bitmap.getNinePatchChunk();
        if (chunk == null || !NinePatch.isNinePatchChunk(chunk)) {
            return null;
        }
        // Uses zero padding and no source name.
        return new NinePatchDrawable(context.getResources(), bitmap, chunk, new Rect(), null);
    }

    /**
     * Button background: pressed, then focused, then enabled (normal), and other for the rest
     * (disabled).
     */
    public static Drawable createButtonStateList(Drawable normal, Drawable pressed,
            Drawable focused, Drawable other) {
        StateListDrawable drawable = new StateListDrawable();
        // Pressed and focused also require enabled, so a disabled button falls through to other.
        // StateListDrawable picks the first match, so this order decides the image when a button
        // is pressed and focused at once.
        drawable.addState(new int[] {
                android.R.attr.state_pressed, android.R.attr.state_enabled
        }, pressed);
        drawable.addState(new int[] {
                android.R.attr.state_focused, android.R.attr.state_enabled
        }, focused);
        drawable.addState(new int[] {
            android.R.attr.state_enabled
        }, normal);
        // An empty set matches every state, so it has to be added last.
        drawable.addState(new int[] {}, other);
        return drawable;
    }
}
