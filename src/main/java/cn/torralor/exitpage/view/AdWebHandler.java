/*
 * Main-thread handler for SingleAdWebView: message 2 shows the progress bar, 0 and 3 hide it, and
 * 1 loads the actionUrl of the AdPage's single ad into the WebView.
 */
package cn.torralor.exitpage.view;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.torralor.exitpage.model.AdInfo;
import cn.torralor.exitpage.model.AdPage;

final class AdWebHandler extends Handler {

	final SingleAdWebView	owner;

	AdWebHandler(SingleAdWebView view) {
		owner = view;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 2:// 显示进度条
			owner.progressBar.setVisibility(View.VISIBLE);
			break;
		case 1:// 加载广告页面
			// The client is built on the first message 1 and reused afterwards.
			if (null == owner.webClient) {
				owner.webClient = new AdWebViewClient(
						owner);
			}
			owner.webView.setWebViewClient(owner.webClient);
			AdPage pageData = (AdPage) msg.obj;
			// The sender checks that singleAd is non-null before posting message 1.
			AdInfo ad = pageData.singleAd;
			owner.webView.loadUrl(ad.actionUrl);
			break;

		case 0:
		case 3:// 隐藏进度条
			owner.progressBar.setVisibility(View.GONE);
			break;
		}
		super.handleMessage(msg);
	}
}
