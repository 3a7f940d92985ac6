package cn.torralor.exitpage.view;

import android.view.View;

/**
 * Click on a card's image: records the click and hands the ad's JSON on the view's tag to the
 * card's listener.
 */
final class AdCardClickListener implements View.OnClickListener {
	final AdCardView view;
	final String json;

	AdCardClickListener(AdCardView v, String json) {
		this.view = v;
		this.json = json;
	}

	@Override
	public final void onClick(View v) {
		// The click is recorded first, so it counts even when the listener leaves the page.
		this.view.tracker.recordAction(this.view.ad, 1);
		// Without an outside listener the click is only recorded.
		if (this.view.clickListener != null) {
			// Any earlier tag on the clicked view is replaced by the JSON.
			v.setTag(this.json);
			this.view.clickListener.onClick(v);
		}
	}
}
