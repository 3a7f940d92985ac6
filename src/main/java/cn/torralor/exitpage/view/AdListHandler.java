/*
 * Applies results of ListAdView's ad loads on the main thread and keeps the three lists (games,
 * appList, must) in step with owner.adData. Message 1 carries an AdPage in obj and its page number
 * in arg1: page 1 replaces the data of all three lists, while a later page is appended only to the
 * list named by AppConfig.appListKey. Messages 0 and 5 report failure and show the retry button, 6
 * and 7 show and hide the loading indicator, and 8 refreshes the current list. Each grid's adapter
 * is created and attached on first use and afterwards only notified.
 */
package cn.torralor.exitpage.view;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import cn.torralor.exitpage.cache.AdHelper;
import cn.torralor.exitpage.common.AppConfig;
import cn.torralor.exitpage.model.AdPage;

final class AdListHandler extends Handler {

	final ListAdView	owner;

	AdListHandler(ListAdView listAdView) {
		owner = listAdView;
	}

	@Override
	public final void handleMessage(Message msg) {
		// Messages that arrive after the activity starts finishing are dropped so no views of a
		// closing screen are touched.
		if (owner.mActivity.isFinishing()) {
			return;
		}

		switch (msg.what) {
		case 1:// 加载成功
			AdHelper.logInfo("ListAdView LOAD_AD_SUCCESS");
			ListAdView.refreshTabTitles(owner);
			// 隐藏进度条
			owner.handler.sendEmptyMessage(7);
			owner.retryButton.setVisibility(View.GONE);

			AdPage pageData = (AdPage) msg.obj;
			owner.adData.key = pageData.key;

			// Anything above page 1 is a load-more for the current list only; the totals are set
			// just on page 1.
			if (msg.arg1 > 1) {// 大于第1页

				if (AppConfig.appListKey.equals("games")) {
					owner.adData.gamesPage = pageData.gamesPage;
					owner.adData.gameAds.addAll(pageData.gameAds);
				} else if (AppConfig.appListKey.equals("appList")) {
					owner.adData.appListPage = pageData.appListPage;
					owner.adData.appListAds.addAll(pageData.appListAds);
				} else if (AppConfig.appListKey.equals("must")) {
					owner.adData.mustPage = pageData.mustPage;
					owner.adData.mustAds.addAll(pageData.mustAds);
				}
			} else {
				owner.adData.gamesPage = pageData.gamesPage;
				owner.adData.appListPage = pageData.appListPage;
				owner.adData.mustPage = pageData.mustPage;

				owner.adData.gamesTotal = pageData.gamesTotal;
				owner.adData.appListTotal = pageData.appListTotal;
				owner.adData.mustTotal = pageData.mustTotal;

				// Lists are cleared before page 1 is added so a reload does not duplicate entries.
				owner.adData.gameAds.clear();
				owner.adData.appListAds.clear();
				owner.adData.mustAds.clear();

				owner.adData.gameAds.addAll(pageData.gameAds);
				owner.adData.appListAds.addAll(pageData.appListAds);
				owner.adData.mustAds.addAll(pageData.mustAds);
			}

			if (msg.arg1 > 1) {// 大于第1页
				if (AppConfig.appListKey.equals("games")) {
					if (owner.gamesAdapter == null) {
						owner.gamesAdapter = new AdGridAdapter(owner);
						// Adapters get items selected from this page, not from adData, so
						// appending adds just the new page's entries.
						owner.gamesAdapter.items.addAll(ListAdView.selectPageItems(owner, pageData, "games"));

						owner.gamesGrid.setAdapter(owner.gamesAdapter);
					} else {
						owner.gamesAdapter.items.addAll(ListAdView.selectPageItems(owner, pageData, "games"));
						owner.gamesAdapter.notifyDataSetChanged();
					}
				} else if (AppConfig.appListKey.equals("appList")) {
					if (owner.appListAdapter == null) {
						owner.appListAdapter = new AdGridAdapter(owner);
						owner.appListAdapter.items.addAll(ListAdView.selectPageItems(owner, pageData, "appList"));
						owner.appListGrid.setAdapter(owner.appListAdapter);
					} else {
						owner.appListAdapter.items.addAll(ListAdView.selectPageItems(owner, pageData, "appList"));
						owner.appListAdapter.notifyDataSetChanged();
					}
				} else if (AppConfig.appListKey.equals("must")) {
					if (owner.mustAdapter == null) {
						owner.mustAdapter = new AdGridAdapter(owner);
						owner.mustAdapter.items.addAll(ListAdView.selectPageItems(owner, pageData, "must"));
						owner.mustGrid.setAdapter(owner.mustAdapter);
					} else {
						owner.mustAdapter.items.addAll(ListAdView.selectPageItems(owner, pageData, "must"));
						owner.mustAdapter.notifyDataSetChanged();
					}
				}
			} else {// 第一页
				// setAdapter is called only when the adapter is created; later results reuse it
				// and notify, which keeps each grid's adapter instance fixed.
				if (owner.gamesAdapter == null) {
					owner.gamesAdapter = new AdGridAdapter(owner);
					owner.gamesAdapter.items.clear();
					owner.gamesAdapter.items.addAll(ListAdView.selectPageItems(owner, pageData, "games"));

					owner.gamesGrid.setAdapter(owner.gamesAdapter);
				} else {
					owner.gamesAdapter.items.clear();
					owner.gamesAdapter.items.addAll(ListAdView.selectPageItems(owner, pageData, "games"));
					owner.gamesAdapter.notifyDataSetChanged();
				}

				if (owner.appListAdapter == null) {
					owner.appListAdapter = new AdGridAdapter(owner);
					owner.appListAdapter.items.clear();
					owner.appListAdapter.items.addAll(ListAdView.selectPageItems(owner, pageData, "appList"));
					owner.appListGrid.setAdapter(owner.appListAdapter);
				} else {
					owner.appListAdapter.items.clear();
					owner.appListAdapter.items.addAll(ListAdView.selectPageItems(owner, pageData, "appList"));
					owner.appListAdapter.notifyDataSetChanged();
				}

				if (owner.mustAdapter == null) {
					owner.mustAdapter = new AdGridAdapter(owner);
					owner.mustAdapter.items.clear();
					owner.mustAdapter.items.addAll(ListAdView.selectPageItems(owner, pageData, "must"));
					owner.mustGrid.setAdapter(owner.mustAdapter);
				} else {
					owner.mustAdapter.items.clear();
					owner.mustAdapter.items.addAll(ListAdView.selectPageItems(owner, pageData, "must"));
					owner.mustAdapter.notifyDataSetChanged();
				}
			}

			break;
		// A network error leaves data and adapters as they are; only the indicator, retry button
		// and a toast change.
		case 5:// 网络异常
			owner.handler.sendEmptyMessage(7);
			owner.retryButton.setVisibility(View.VISIBLE);
			Toast.makeText(owner.mActivity, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
			break;
		case 7:// 隐藏进度条
			ListAdView.setLoadingVisibility(owner, View.GONE);
			break;
		case 6:// 显示进度条
			ListAdView.setLoadingVisibility(owner, View.VISIBLE);
			break;
		case 0:// 加载失败
			AdHelper.logInfo("ListAdView LOAD_AD_ERR");
			owner.handler.sendEmptyMessage(7);
			owner.retryButton.setVisibility(View.VISIBLE);

			{
				// On failure each grid still gets an adapter, empty if new, so no grid is left
				// without one; existing adapters keep their items.
				if (owner.gamesAdapter == null) {
					owner.gamesAdapter = new AdGridAdapter(owner);
					owner.gamesGrid.setAdapter(owner.gamesAdapter);
				} else {
					owner.gamesAdapter.notifyDataSetChanged();
				}

				if (owner.appListAdapter == null) {
					owner.appListAdapter = new AdGridAdapter(owner);
					owner.appListGrid.setAdapter(owner.appListAdapter);
				} else {
					owner.appListAdapter.notifyDataSetChanged();
				}

				if (owner.mustAdapter == null) {
					owner.mustAdapter = new AdGridAdapter(owner);
					owner.mustGrid.setAdapter(owner.mustAdapter);
				} else {
					owner.mustAdapter.notifyDataSetChanged();
				}
			}

			break;

		case 8:// 刷新当前列表
			// Adapters may not exist yet if no load has finished, hence the null checks.
			if (AppConfig.appListKey.equals("games")) {
				if (null != owner.gamesAdapter) {
					owner.gamesAdapter.notifyDataSetChanged();
				}

			} else if (AppConfig.appListKey.equals("appList")) {
				if (null != owner.appListAdapter) {
					owner.appListAdapter.notifyDataSetChanged();
				}

			} else if (AppConfig.appListKey.equals("must")) {
				if (null != owner.mustAdapter) {
					owner.mustAdapter.notifyDataSetChanged();
				}

			}
			break;
		}
		super.handleMessage(msg);
	}
}
