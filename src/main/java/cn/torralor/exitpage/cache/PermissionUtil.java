/*
 * Each check asks about this app or its caller and is true only while the permission is granted at
 * the moment of the call.
 */
package cn.torralor.exitpage.cache;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether the host app holds the permissions the statistics report on.
 */
public final class PermissionUtil {

    /**
     * DeviceInfoCollector reads the telephony ids only when this is true.
     */
    public static boolean hasPhoneState(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasStorage(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
