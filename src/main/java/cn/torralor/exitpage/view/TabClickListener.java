/*
 * Turns a click on one of the owner's three tab buttons into a pager scroll to page 0, 1 or 2 and
 * ignores any other view.
 */
package cn.torralor.exitpage.view;

import android.view.View;

final class TabClickListener implements View.OnClickListener {

	final ListAdView owner;

	TabClickListener(ListAdView listAdView) {
		owner = listAdView;
	}

	@Override
	public final void onClick(View v) {
		if (v != owner.tabButtons[0] && v != owner.tabButtons[1]) {
			if (v == owner.tabButtons[2]) {
				owner.pager.scrollToPage(2);
			}
		} else {
			owner.pager.scrollToPage(v == owner.tabButtons[0] ? 0 : 1);

		}
	}
}
