/*
 * Turns a click on a grid cell into an ad action. onItemClick picks the item list of the tab named
 * by the global AppConfig.appListKey and looks up the stored record for the ad's id. It then
 * passes both to the static onAdClick, which takes the view explicitly.
 */
package cn.torralor.exitpage.view;

import android.view.View;
import android.widget.AdapterView;

import cn.torralor.exitpage.cache.AdHelper;
import cn.torralor.exitpage.cache.HttpHelper;
import cn.torralor.exitpage.common.AppConfig;
import cn.torralor.exitpage.model.AdInfo;
import cn.torralor.exitpage.model.AdUgcBean;

final class ItemClickListener implements AdapterView.OnItemClickListener {

	@Override
	public final void onItemClick(AdapterView parent, View view, int viewPos, long id) {
		AdInfo adInfo;
		if (AppConfig.appListKey.equals("games")) {
			// A position past the end of the tab's list is ignored; for example, position 10 with
			// 10 items returns here.
			if (viewPos >= listView.adData.gameAds.size()) {
				return;
			}
			adInfo = listView.adData.gameAds.get(viewPos);
		} else if (AppConfig.appListKey.equals("appList")) {
			if (viewPos >= listView.adData.appListAds.size()) {
				return;
			}
			adInfo = listView.adData.appListAds.get(viewPos);
		} else if (AppConfig.appListKey.equals("must")) {
			if (viewPos >= listView.adData.mustAds.size()) {
				return;
			}
			adInfo = listView.adData.mustAds.get(viewPos);
		} else {
			adInfo = null;
		}
		// The id is cast to int for the SparseArray key. The record is null when no stored row has
		// that id.
		AdUgcBean ugcBean = (AdUgcBean) listView.adItemsById.get((int) adInfo.adId);
		onAdClick(listView, adInfo, ugcBean, parent);
	}

	/**
	 * A click on one ad, from a grid item or from its cell's download button.
	 */
	static void onAdClick(ListAdView listView, AdInfo adInfo, AdUgcBean ugcBean, View parent) {
		listView.adManager.recordAction(ugcBean, 1);
		// Links ending in .apk open the detail dialog instead of the download listener. Action 2
		// is recorded only when the listener ran and a network is available.
		if (adInfo.actionUrl.endsWith(".apk")) {
			ListAdView.showDetailDialog(listView, ugcBean, adInfo);
		} else if (listView.downloadListener != null) {
			AdHelper.logInfo((new StringBuilder("ListAdView onDownloadClicked 回调:")).append(adInfo.actionUrl).toString());
			// The URL reaches the listener as the tag of the clicked parent view.
			parent.setTag(adInfo.actionUrl);
			listView.downloadListener.onClick(parent);
			if (HttpHelper.isNetworkAvailable(listView.mActivity)) {
				listView.adManager.recordAction(ugcBean, 2);
			}
		}
	}

	 ItemClickListener(ListAdView listAdView) {
		listView = listAdView;
	}

	final ListAdView listView;
}
