/*
 * Reacts to the pager settling on a page by restyling the three tabs and publishing the page's key
 * in the global AppConfig.appListKey, which the scroll and click listeners read. Page 0 maps to
 * games, 1 to appList and 2 to must. The matching adapter, if present, is told to redraw.
 */
package cn.torralor.exitpage.view;

import android.graphics.Color;

import cn.torralor.exitpage.common.AppConfig;

final class TabSelectListener implements PageSelectListener {

	@Override
	public final void onPageSelected(int page) {
		// The selected tab gets red text and a red indicator; the others get white indicators and
		// gray text.
		int color = Color.rgb(204, 20, 20);
		int white = Color.parseColor("#FFFFFF");
		for (int i = 0; i < 3; i++) {
			adView.tabIndicators[i].setBackgroundColor(i != page ? white : color);
			adView.tabButtons[i].setTextColor(i != page ? Color.GRAY : color);
		}

		if (page == 0) {
			AppConfig.appListKey = "games";
			if (adView.gamesAdapter == null) {
				return;
			}
			adView.gamesAdapter.notifyDataSetChanged();
		} else{
			if (page == 1) {
				AppConfig.appListKey = "appList";
				if (adView.appListAdapter == null) {
					return;
				}
				adView.appListAdapter.notifyDataSetChanged();
			} else{
				// A page outside 0 to 2 still restyles every tab as unselected but leaves the key
				// as it was.
				if (page == 2) {
					AppConfig.appListKey = "must";
					if (adView.mustAdapter != null) {
						adView.mustAdapter.notifyDataSetChanged();
						return;
					}
				}
			}
		}
	}

	TabSelectListener(ListAdView listAdView) {
		adView = listAdView;
	}

	final ListAdView adView;
}
