/*
 * Thread form of the scheduled statistics upload. It chooses the same path by sdkVersion as
 * UploadStatsRunnable, then saves the upload time in AppPrefs.
 */
package cn.torralor.exitpage.common;

import android.content.Context;
import android.os.Build;

import cn.torralor.exitpage.cache.AdHelper;
import cn.torralor.exitpage.cache.StatsUploader;

final class UploadStatsThread extends Thread {
    final PeacockController controller;
    final int sdkVersion;
    final Context context;
    final AppPrefs prefs;

    UploadStatsThread(PeacockController controller, int sdkVersion, Context context, AppPrefs prefs) {
        this.controller = controller;
        this.sdkVersion = sdkVersion;
        this.context = context;
        this.prefs = prefs;
    }

    @Override
    public final void run() {
        // JELLY_BEAN_MR1 is API 17: lower versions use the controller's uploadData, and the rest
        // use StatsUploader.
        if (this.sdkVersion < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            this.controller.uploadData(this.context, true);
        } else {
            new StatsUploader();
            AdHelper.logInfo("schedule，上传统计数据...");
            StatsUploader.uploadStatistics(this.context);
            StatsUploader.uploadAdEvents(this.context, null);
        }
        // Saved only after either upload path returns. If an upload throws, this line is not
        // reached and the previous time stays stored.
        this.prefs.setLastScheduleUploadTime(System.currentTimeMillis());
    }
}
