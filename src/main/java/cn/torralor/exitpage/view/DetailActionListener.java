package cn.torralor.exitpage.view;

import android.content.Context;

import cn.torralor.exitpage.cache.HttpHelper;
import cn.torralor.exitpage.common.AdStore;
import cn.torralor.exitpage.model.AdUgcBean;

/**
 * Told by AdDetailDialog when its download button is pressed; records a landing (action 2) for the
 * ad's bean, only when the network is available, as the item click listeners do.
 */
final class DetailActionListener {

	final AdStore store;
	final Context context;
	final AdUgcBean bean;

	DetailActionListener(ListAdView listAdView, AdUgcBean ugcBean) {
		// Each constructor takes the store and context from its owning view, so one listener
		// serves both pages.
		store = listAdView.adManager;
		context = listAdView.mActivity;
		bean = ugcBean;
	}

	DetailActionListener(ExitPageView2 exitPageView, AdUgcBean ugcBean) {
		store = exitPageView.statsManager;
		context = exitPageView.activity;
		bean = ugcBean;
	}

	final void onAction() {
		// With no network the press is not counted, the same as in the item click listeners.
		if (HttpHelper.isNetworkAvailable(context)) {
			store.recordAction(bean, 2);
		}
	}
}
