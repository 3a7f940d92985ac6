/*
 * Loads the next page of the active tab when a grid stops scrolling at its last item. One instance
 * serves all three grids, so the tab is chosen from AppConfig.appListKey rather than from the
 * scrolled view. A request starts only if that tab's adapter exists, no load is running and its
 * has-next flag is set. The tab's page counter on the view is then incremented and passed to
 * loadPage.
 */
package cn.torralor.exitpage.view;

import android.widget.AbsListView;

import cn.torralor.exitpage.cache.AdHelper;
import cn.torralor.exitpage.common.AppConfig;

final class ScrollLoadListener implements android.widget.AbsListView.OnScrollListener {

	@Override
	public final void onScrollStateChanged(AbsListView view, int scrollstate) {
		switch (scrollstate) {
			default:
				return;

			// Only SCROLL_STATE_IDLE acts; fling and touch scroll do nothing.
			case SCROLL_STATE_IDLE:
				if (AppConfig.appListKey.equals("games")) {
					if (listView.gamesAdapter == null) {
						return;
					}
					AdHelper.logInfo((new StringBuilder("IDLE: lastVisibleIndex 1: ")).append(view.getLastVisiblePosition())
							.append(", adapter.getCount(): ").append(listView.gamesAdapter.getCount()).append(", hasNextPage: ")
							.append(listView.hasGamesNext).append(", isLoadingData: ").append(listView.isLoading).toString());
					// The last visible position must equal count - 1. With 20 items, position 19
					// triggers a load and position 18 does not.
					if (view.getLastVisiblePosition() == listView.gamesAdapter.getCount() - 1 && !listView.isLoading && listView.hasGamesNext) {
						AdHelper.logInfo((new StringBuilder("ListAdView KEY_GAMES 加载下一页")).toString());
						// The counter is advanced before the request, so gamesPage names the page
						// being requested.
						listView.gamesPage = 1 + listView.gamesPage;
						listView.loadPage(AppConfig.appListKey, listView.gamesPage);
						return;
					}
				} else {
					if (AppConfig.appListKey.equals("appList")) {
						if (listView.appListAdapter == null) {
							return;
						}
						AdHelper.logInfo((new StringBuilder("IDLE: lastVisibleIndex 2: ")).append(view.getLastVisiblePosition())
								.append(", adapter.getCount(): ").append(listView.appListAdapter.getCount()).append(", hasNextPage: ")
								.append(listView.hasAppListNext).append(", isLoadingData: ").append(listView.isLoading).toString());
						if (view.getLastVisiblePosition() == listView.appListAdapter.getCount() - 1 && !listView.isLoading && listView.hasAppListNext) {
							AdHelper.logInfo((new StringBuilder("ListAdView KEY_APPLIST 加载下一页")).toString());
							listView.appListPage = 1 + listView.appListPage;
							listView.loadPage(AppConfig.appListKey, listView.appListPage);
							return;
						}
					} else{
						// For must, the adapter check is folded into the key test. A key matching
						// none of the three does nothing.
						if (AppConfig.appListKey.equals("must") && listView.mustAdapter != null) {
							AdHelper.logInfo((new StringBuilder("IDLE: lastVisibleIndex 3: ")).append(view.getLastVisiblePosition())
									.append(", adapter.getCount(): ").append(listView.mustAdapter.getCount()).append(", hasNextPage: ")
									.append(listView.hasMustNext).append(", isLoadingData: ").append(listView.isLoading).toString());
							if (view.getLastVisiblePosition() == listView.mustAdapter.getCount() - 1 && !listView.isLoading && listView.hasMustNext) {
								AdHelper.logInfo((new StringBuilder("ListAdView KEY_MUST 加载下一页")).toString());
								listView.mustPage = 1 + listView.mustPage;
								listView.loadPage(AppConfig.appListKey, listView.mustPage);
								return;
							}
						}
					}
				}
				break;

			case SCROLL_STATE_FLING:
				return;
		}
	}

	/**
	 * Loading is decided only when scrolling goes idle, so the per-frame scroll callbacks are left
	 * empty.
	 */
	@Override
	public final void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	 ScrollLoadListener(ListAdView listAdView) {
		listView = listAdView;
	}

	final ListAdView listView;
}
