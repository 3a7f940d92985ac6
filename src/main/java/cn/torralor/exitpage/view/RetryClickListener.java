package cn.torralor.exitpage.view;

import android.view.View;

/**
 * The retry button loads page 1 of every tab again (a null key asks for all tabs).
 */
final class RetryClickListener implements View.OnClickListener {

	final ListAdView owner;

	RetryClickListener(ListAdView listAdView) {
		owner = listAdView;
	}

	@Override
	public final void onClick(View v) {
		// No second fetch while one is still running.
		if (!owner.isLoading) {
			// A null key asks for every tab, restarting each from page 1.
			owner.loadPage(null, 1);
		}
	}
}
