package cn.torralor.exitpage.view;

import android.view.View;
import android.view.ViewGroup;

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
		// Uses the same static path as a click on the cell, so both ways of clicking count and act
		// alike.
		ItemClickListener.onAdClick(adapter.owner, adInfo, ugcBean, parent);
	}
}
