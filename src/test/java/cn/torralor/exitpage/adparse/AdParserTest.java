/*
 * Traces AdParser.loadAd for the dexid 5 system alert through three calls. The first call fetches
 * the ad from the server. A reminder call must then send no request to /peacock/ads, and a plain
 * call returns the cached ad at once and later posts a refreshed ad to the handler. Deleting the
 * sys_alert cache first keeps the first call from depending on earlier tests that share the
 * database.
 */
package cn.torralor.exitpage.adparse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.torralor.exitpage.StandIn;
import cn.torralor.exitpage.cache.AdDatabase;
import cn.torralor.exitpage.model.AdInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdParserTest {
	static {
		StandIn.server();
	}

	@Test
	public void loadAdFetchesThenServesTheCachedReminder() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AdDatabase.getInstance(context);
		AdDatabase.deleteCacheByKey("sys_alert");
		List<Object> delivered = new ArrayList<>();
		// Collects every message posted to the main-looper handler, so the background refresh is
		// checked through this list rather than through a return value.
		Handler handler = new Handler(Looper.getMainLooper(), msg -> delivered.add(msg.obj));
		Map<String, String> map = new HashMap<>();
		map.put("dexid", "5");
		map.put("alert_type", "sys");
		AdInfo ad = new AdParser(context).loadAd(handler, "test", map);
		assertEquals("Daily Bonus Reminder", ad.title);
		assertEquals("sys_alert", ad.adKey);
		// a reminder's call is served from the cache alone
		map.put("isFromRemider", "isFromRemider");
		long asked = StandIn.requests("/peacock/ads");
		assertEquals(501, new AdParser(context).loadAd(handler, "test", map).adId);
		// Gives any background request a second to show up before the count is compared, so a late
		// request still fails the test.
		Thread.sleep(1000);
		assertEquals(asked, StandIn.requests("/peacock/ads"));
		map.remove("isFromRemider");
		// now cached: returned at once, with the clickOther kept in the packed data, and refreshed behind
		AdInfo cached = new AdParser(context).loadAd(handler, "test", map);
		assertEquals(501, cached.adId);
		assertEquals("http://test-pc.alpha-host.example/peacock/track/click?id=501", cached.clickOther);
		// StandIn.await polls until the handler has received a message, and the refresh delivers
		// its AdInfo as msg.obj.
		assertTrue(StandIn.await(() -> !delivered.isEmpty()));
		assertEquals("Daily Bonus Reminder", ((AdInfo) delivered.get(0)).title);
	}
}
