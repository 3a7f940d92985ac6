/*
 * Runs AdParser.fetchAd on its own thread and posts the ad, which may be null, to the handler as
 * message 0. An exception is only printed, and then nothing is posted.
 */
package cn.torralor.exitpage.adparse;

import android.os.Handler;

import cn.torralor.exitpage.model.AdInfo;

import java.util.Map;

final class AdLoadThread extends Thread {
	final AdParser owner;
	final Handler handler;
	final String source;
	final Map params;

	AdLoadThread(AdParser parser, Handler handler, String source,
			Map params) {
		this.owner = parser;
		this.handler = handler;
		this.source = source;
		this.params = params;
	}

	@Override
	public final void run() {
		try {
			AdInfo ad = owner.fetchAd(this.handler, this.params);
			this.handler.obtainMessage(0, ad).sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
