package cn.torralor.exitpage.view;

import android.view.View;
import android.view.ViewGroup;

import cn.torralor.exitpage.cache.AdHelper;
import cn.torralor.exitpage.cache.HttpHelper;
import cn.torralor.exitpage.model.AdInfo;
import cn.torralor.exitpage.model.AdUgcBean;

/**
 * The download button of a grid cell: does what a click on the cell's item does for its ad.
 */
final class AdItemClickListener implements View.OnClickListener {

	final AdGridAdapter adapter;
	final AdInfo adInfo;
	final ViewGroup parent;
	final AdUgcBean ugcBean;

	AdItemClickListener(AdGridAdapter adGridAdapter, AdInfo ad, ViewGroup viewGroup, AdUgcBean bean) {
		adapter = adGridAdapter;
		adInfo = ad;
		parent = viewGroup;
		ugcBean = bean;
	}

	@Override
	public final void onClick(View v) {
		ListAdView listView = adapter.owner;
		listView.adManager.recordAction(ugcBean, 1);
		if (adInfo.actionUrl.endsWith(".apk")) {
			ListAdView.showDetailDialog(listView, ugcBean, adInfo);
		} else if (listView.downloadListener != null) {
			AdHelper.logInfo((new StringBuilder("ListAdView onDownloadClicked 回调:")).append(adInfo.actionUrl).toString());
			parent.setTag(adInfo.actionUrl);
			listView.downloadListener.onClick(parent);
			if (HttpHelper.isNetworkAvailable(listView.mActivity)) {
				listView.adManager.recordAction(ugcBean, 2);
			}
		}
	}
}
