/*
 * Robolectric tests that start the SDK with PeacockController, attach a SingleAdWebView to a bare
 * activity, and check which page its web view loads and whether a new "/peacock/ads" request was
 * made. Each test calls startSdk first, which waits until AppPrefs reports the ad data as updated.
 */
package cn.torralor.exitpage.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;

import cn.torralor.exitpage.StandIn;
import cn.torralor.exitpage.common.AppPrefs;
import cn.torralor.exitpage.common.PeacockController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SingleAdWebViewTest {
	static {
		StandIn.server();
	}

	private static final String PAGE = "http://test-pc.alpha-host.example/peacock/page/spring-sale-week.html";

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private void startSdk() {
		new PeacockController().start(activity);
		assertTrue(StandIn.await(AppPrefs.getInstance(activity)::isAdDataUpdated));
	}

	private static long adsRequests() {
		return StandIn.server().requests().stream().filter("/peacock/ads"::equals).count();
	}

	@Test
	public void showsCachedSingleAdWithProgressBar() {
		startSdk();
		// Counted after startSdk, so only requests made by the view change this number.
		long asked = adsRequests();
		SingleAdWebView view = new SingleAdWebView(activity);
		activity.setContentView(view);
		assertTrue(StandIn.await(() -> shadowOf(view.webView).getLastLoadedUrl() != null));
		assertEquals(PAGE, shadowOf(view.webView).getLastLoadedUrl());
		// An unchanged count shows the page came from the data fetched at start, without asking
		// the server again.
		assertEquals(asked, adsRequests());

		WebViewClient client = shadowOf(view.webView).getWebViewClient();
		client.onPageStarted(view.webView, PAGE, null);
		// Idling the main looper lets any work posted to it run before the visibility is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, view.progressBar.getVisibility());
		client.onPageFinished(view.webView, PAGE);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, view.progressBar.getVisibility());
	}

	@Test
	public void asksServerWhenStartUpdateIsNotMarked() {
		startSdk();
		// Clearing the flag makes the view ask the server instead of using the data fetched at
		// start.
		AppPrefs.getInstance(activity).setAdDataUpdated(false);
		long asked = adsRequests();
		SingleAdWebView view = new SingleAdWebView(activity);
		activity.setContentView(view);
		assertTrue(StandIn.await(() -> adsRequests() > asked && PAGE.equals(shadowOf(view.webView).getLastLoadedUrl())));
	}
}
