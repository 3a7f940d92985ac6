/*
 * Tests FullScreenAdView, which shows an ad's banner only when the image is already on disk and
 * reports to the host Handler. With a cached image it becomes visible, sends SHOWN with the ad id,
 * and sends DISMISS about two seconds later. After startDisplayTimer it records one view after ten
 * seconds. With no ad, no banner, or a banner not fetched beforehand, it hides and sends only
 * DISMISS.
 */
package cn.torralor.exitpage.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import cn.torralor.exitpage.StandIn;
import cn.torralor.exitpage.adparse.AdRepository;
import cn.torralor.exitpage.common.AdStore;
import cn.torralor.exitpage.common.AppPrefs;
import cn.torralor.exitpage.common.ImageLoader;
import cn.torralor.exitpage.common.PeacockController;
import cn.torralor.exitpage.model.AdInfo;
import cn.torralor.exitpage.model.AdUgcBean;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FullScreenAdViewTest {
	static {
		StandIn.server();
	}

	/**
	 * The message what codes expected from the view. A SHOWN message carries the ad id as a Long
	 * in obj.
	 */
	private static final int SHOWN = 538183185, DISMISS = 33632546;

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final String dir = activity.getFilesDir() + "/";
	private final List<Integer> hostMessages = new ArrayList<>();
	private final Handler host = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			hostMessages.add(msg.what);
			if (msg.what == SHOWN) {
				shownId = (Long) msg.obj;
			}
		}
	};
	private long shownId;

	private AdInfo cachedListAd() {
		new PeacockController().start(activity);
		assertTrue(StandIn.await(AppPrefs.getInstance(activity)::isAdDataUpdated));
		return new AdRepository(activity).queryCachedAds("1", "list", true).topAds.get(1);
	}

	@Test
	public void splashShowsCachedBannerThenDismissesAndRecordsView() {
		AdInfo ad = cachedListAd();
		boolean[] cached = new boolean[1];
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		// Fetches the banner into dir + .icon/ at screen width and waits, so the image is on disk
		// before the view is built.
		new ImageLoader(dir + ".icon/").loadImage(ad.banner, width, (b, a) -> cached[0] = b != null);
		assertTrue(StandIn.await(() -> cached[0]));
		// the ad was seen before (e.g. on the exit page), so it has a ugc row to add the view to
		AdUgcBean seen = new AdUgcBean();
		seen.remoteId = (int) ad.adId;
		AdStore.getInstance(activity).recordAction(seen, 0);
		AdStore.getInstance(activity).flush();
		// Read after the flush, so the baseline is the count already stored in the table.
		int views = AdCardViewTest.ugcCounts(activity, ad.adId)[0];

		FullScreenAdView view = new FullScreenAdView(activity, host, dir, ad);
		activity.setContentView(view);
		// Runs posted work so the view can display and send SHOWN.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, view.getVisibility());
		assertTrue(AdImageViewTest.showsBitmap(view));
		assertEquals(ad.adId, shownId);
		assertFalse(hostMessages.contains(DISMISS));
		// Two seconds of looper time bring DISMISS.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(hostMessages.contains(DISMISS));

		view.startDisplayTimer();
		// No view is recorded after 9 seconds, and exactly one is recorded one second later, so
		// the view is counted after more than 9 and at most 10 seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertEquals(views, AdCardViewTest.ugcCounts(activity, ad.adId)[0]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(views + 1, AdCardViewTest.ugcCounts(activity, ad.adId)[0]);
	}

	@Test
	public void noAdNoBannerOrNoCachedBannerDismissesAtOnce() {
		FullScreenAdView none = new FullScreenAdView(activity, host, dir, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, none.getVisibility());
		assertEquals(List.of(DISMISS), hostMessages);

		hostMessages.clear();
		FullScreenAdView noBanner = new FullScreenAdView(activity, host, dir, new AdInfo());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, noBanner.getVisibility());
		assertEquals(List.of(DISMISS), hostMessages);

		hostMessages.clear();
		// This ad's banner is not fetched into dir in this test, and the view dismisses just as it
		// does for no ad.
		FullScreenAdView uncached = new FullScreenAdView(activity, host, dir, cachedListAd());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, uncached.getVisibility());
		assertEquals(List.of(DISMISS), hostMessages);
	}
}
