package cn.torralor.exitpage.view;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.torralor.exitpage.cache.AdHelper;

/**
 * Shows the progress bar while a page loads and records a click when a link in the page is
 * followed.
 */
final class AdWebViewClient extends WebViewClient {

	final SingleAdWebView	owner;

	AdWebViewClient(SingleAdWebView view) {
		owner = view;
	}

	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		// Progress changes go through the owner's handler rather than touching views here.
		owner.handler.sendEmptyMessage(2);
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public final void onPageFinished(WebView view, String url) {
		owner.handler.sendEmptyMessage(3);
		super.onPageFinished(view, url);
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		AdHelper.logInfo(">>> SingleADWebView click " + url);
		// The click is recorded for the cached record of the page; the WebView then loads the
		// link itself.
		owner.tracker.recordAction(owner.ad, 1);
		return false;
	}
}
