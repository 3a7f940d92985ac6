package cn.torralor.exitpage.view;

import java.util.ArrayList;

import cn.torralor.exitpage.cache.AdHelper;
import cn.torralor.exitpage.cache.StatsUploader;

/**
 * Uploads statistics, then ad events, on a background thread when a ugc reminder closes.
 */
final class UploadThread extends Thread {
	final AdImageView adView;

	UploadThread(AdImageView adView) {
		this.adView = adView;
	}

	@Override
	public final void run() {
		AdHelper.logInfo("关闭ugc提醒页面，上传统计数据...");
		// Statistics first, then ad events; both reach the network, so they run here rather than
		// on the UI thread.
		StatsUploader.uploadStatistics(this.adView.context);
		// With null, the events already stored in the log are what gets sent.
		StatsUploader.uploadAdEvents(this.adView.context, (ArrayList) null);
	}
}
