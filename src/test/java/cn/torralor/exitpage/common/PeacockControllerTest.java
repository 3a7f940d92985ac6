/*
 * Checks that PeacockController.start refreshes the pool ads and sets the AppPrefs updated flag,
 * and that each public method reaches its server path. Most calls finish in the background. The
 * requests helper therefore takes the path's hit count, runs the call and waits for the count to
 * grow. uploadData runs on the calling thread and is checked at once. started creates and starts a
 * controller, then waits for the updated flag before the test uses it.
 */
package cn.torralor.exitpage.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.torralor.exitpage.StandIn;
import cn.torralor.exitpage.adparse.AdRepository;
import cn.torralor.exitpage.cache.AdDatabase;
import cn.torralor.exitpage.model.EventInfo;

import java.util.Collections;
import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
public class PeacockControllerTest {
	static {
		StandIn.server();
	}

	private static final String BASE = "http://test-pc.alpha-host.example/peacock/t4/";
	private final Context context = RuntimeEnvironment.getApplication();
	private final AdServer server = StandIn.server();

	/**
	 * Counts how often path appears in the server's request list.
	 */
	private int hits(String path) {
		return Collections.frequency(server.requests(), path);
	}

	/** Runs the call and waits until the stand-in saw one more request for path. */
	private void requests(String path, Runnable call) {
		int before = hits(path);
		call.run();
		assertTrue(path, StandIn.await(() -> hits(path) > before));
	}

	private PeacockController started() {
		AppPrefs prefs = AppPrefs.getInstance(context);
		PeacockController controller = new PeacockController();
		controller.start(context);
		// Waits until the updated flag turns true, which is how start's update shows it has
		// finished.
		assertTrue(StandIn.await(prefs::isAdDataUpdated));
		return controller;
	}

	@Test
	public void startUpdatesTheCachedAds() {
		int pool = hits("/peacock/ads/pool");
		started();
		assertTrue(hits("/peacock/ads/pool") > pool);
		// Dexids 1 and 2 must both have cached ads after the update.
		assertTrue(AdDatabase.countAdsByDexid("1") > 0 && AdDatabase.countAdsByDexid("2") > 0);
	}

	@Test
	public void eachMethodRunsItsRunnable() {
		PeacockController controller = started();
		// caches ad 501 of dexid 5, whose view and click URLs requestPageUrl fetches
		new AdRepository(context).requestAlertAds(context, 5, "sys", null, null);
		EventInfo ad = new EventInfo();
		ad.statUrl = BASE + "stat";
		requests("/peacock/t4/stat", () -> controller.sendStatUrl(context, ad));
		requests("/peacock/t4/url", () -> controller.sendUrl(BASE + "url"));
		requests("/peacock/t4/url2", () -> controller.sendUrl(context, BASE + "url2"));
		requests("/peacock/track/view", () -> controller.requestPageUrl(501, 0));
		requests("/peacock/track/click", () -> controller.requestPageUrl(context, 501, 1));
		// Reads the counters of 4301 and 4302 first, since the database outlives a test.
		int[] hit = AdStoreTest.ugc(context, 4301), urlHit = AdStoreTest.ugc(context, 4302);
		// Type 3 adds to the s counter of 4301. Given a URL, type 2 also requests that URL and
		// adds to the l counter of 4302.
		controller.addAdUgc(context, 4301, 3);
		requests("/peacock/t4/ugc", () -> controller.addAdUgc(context, 4302, 2, BASE + "ugc"));
		// The s counter is awaited because the update lands in the background.
		assertTrue(StandIn.await(() -> AdStoreTest.ugc(context, 4301)[3] == hit[3] + 1));
		assertArrayEquals(AdStoreTest.plus(urlHit, 0, 0, 1, 0), AdStoreTest.ugc(context, 4302));
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("dexid", "2");
		params.put("key", "games");
		params.put("page", "2");
		// loadListPage requests /peacock/ads for page 2 of the games tab.
		requests("/peacock/ads", () -> controller.loadListPage(params));
		// uploadData runs on the calling thread
		AdDatabase.insertEventLog(ad);
		int collect = hits("/peacock/api/v2/collect"), events = hits("/collect/ce/log");
		// A single call sends both the statistics and the queued ad event.
		controller.uploadData(context, true);
		assertEquals(collect + 1, hits("/peacock/api/v2/collect"));
		assertEquals(events + 1, hits("/collect/ce/log"));
		// Adds a view and waits until it is stored, so uploadStats has data to send.
		controller.addAdUgc(context, 4301, 0);
		assertTrue(StandIn.await(() -> AdStoreTest.ugc(context, 4301)[0] > 0));
		requests("/peacock/api/v2/collect", () -> controller.uploadStats(context));
		// Adds a view again, so scheduleUpload also has data to send.
		controller.addAdUgc(context, 4301, 0);
		assertTrue(StandIn.await(() -> AdStoreTest.ugc(context, 4301)[0] > 0));
		requests("/peacock/api/v2/collect", () -> controller.scheduleUpload(context));
	}
}
