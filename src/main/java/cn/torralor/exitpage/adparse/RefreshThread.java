/*
 * Runs JsonAdParser.fetch once in the background with the stored map, so a cache miss in
 * loadCached does not block its caller.
 */
package cn.torralor.exitpage.adparse;

import cn.torralor.exitpage.cache.AdHelper;

import java.util.Map;

final class RefreshThread extends Thread {
		final JsonAdParser owner;
		
		RefreshThread(JsonAdParser parser, Map map) {
			super();
			owner = parser;
			params = map;
		}

		final Map params;

		@Override
		public final void run() {
			try {
				AdHelper.logInfo(">>> PopupADParser getMsgDBandNetwork 重新获取网络广告");
				owner.fetch(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
