/*
 * Shows one ad as a web page in a full-size WebView with JavaScript enabled, under a centred 50 dp
 * progress bar that starts hidden. The constructor starts an AdLoadTask on a new thread, which
 * posts results to handler, and AdWebHandler loads the ad URL. On detach the tracker is flushed
 * and pending messages 1 and 0 are dropped.
 */
package cn.torralor.exitpage.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.torralor.exitpage.cache.AdHelper;
import cn.torralor.exitpage.common.AdStore;
import cn.torralor.exitpage.common.AppPrefs;
import cn.torralor.exitpage.model.AdUgcBean;

public final class SingleAdWebView extends RelativeLayout {

	Context					context;
	WebView					webView;
	ProgressBar				progressBar;
	AdUgcBean				ad;
	AdWebViewClient			webClient;
	/**
	 * Created by a field initializer, which runs before the constructor body, and bound to the
	 * looper of the thread that constructs the view.
	 */
	Handler					handler = new AdWebHandler(this);

	AppPrefs	settings;
	AdStore			tracker;

	/**
	 * 初始化
	 * 
	 * @param context
	 */
	public SingleAdWebView(Context context) {
		// 添加布局和相应属性
		super(context);

		this.context = context;

		tracker = AdStore.getInstance(this.context);
		settings = AppPrefs.getInstance(context);

		setBackgroundColor(Color.parseColor("#FFFFFF"));
		webView = new WebView(context);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		LayoutParams webParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.addView(webView, webParams);

		progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(false);
		LayoutParams barParams = new RelativeLayout.LayoutParams(
				AdHelper.dpToPx(this.context, 50),
				AdHelper.dpToPx(this.context, 50));
		barParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setVisibility(View.GONE);
		this.addView(progressBar, barParams);
		
		// Started last, so every field the task reads is already set.
		new Thread(new AdLoadTask(this, "single_ad")).start();
	}

	@Override
	protected final void onAttachedToWindow() {
		AdHelper.logInfo(">>> SingleADWebView onAttachedToWindow ");
		super.onAttachedToWindow();

	}

	@Override
	protected final void onDetachedFromWindow() {
		AdHelper.logInfo(">>> SingleADWebView onDetachedFromWindow ");
		tracker.flush();
		// Removing message 1 stops a late result from loading a URL into the detached view;
		// messages 2 and 3 are left queued.
		handler.removeMessages(1);
		handler.removeMessages(0);
		super.onDetachedFromWindow();
	}
}
