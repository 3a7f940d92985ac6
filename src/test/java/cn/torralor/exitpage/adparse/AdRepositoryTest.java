/*
 * Exercises AdRepository's request methods against the server from StandIn and checks what each
 * leaves in AdDatabase, read back through queryCachedAds and queryCachedAdsByMap. The static
 * helpers params, titles and save are shared with the other parser tests. params builds the
 * dexid/key/page map the loaders take, titles joins ad titles for one-line comparison, and save
 * writes an ad straight into the cache. Seeded rows use their own dexids, 90 and 91, and the
 * offline test turns the network off only after seeding.
 */
package cn.torralor.exitpage.adparse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import cn.torralor.exitpage.StandIn;
import cn.torralor.exitpage.cache.AdDatabase;
import cn.torralor.exitpage.cache.DeviceInfoCollector;
import cn.torralor.exitpage.common.AppConfig;
import cn.torralor.exitpage.common.AppPrefs;
import cn.torralor.exitpage.model.AdInfo;
import cn.torralor.exitpage.model.AdPage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdRepositoryTest {
	static {
		StandIn.server();
	}

	private final Context context = RuntimeEnvironment.getApplication();
	private final AdRepository repository = new AdRepository(context);

	/**
	 * A null value is stored as given, and callers can remove a key afterwards, as
	 * XmlPageParserTest does for key.
	 */
	static Map<String, String> params(String dexid, String key, String page) {
		Map<String, String> map = new HashMap<>();
		map.put("dexid", dexid);
		map.put("key", key);
		map.put("page", page);
		return map;
	}

	/**
	 * Keeps list order, so comparing the result also checks ad order; an empty list gives "".
	 */
	static String titles(List<AdInfo> ads) {
		StringBuilder sb = new StringBuilder();
		for (AdInfo ad : ads) {
			sb.append(ad.title).append(';');
		}
		return sb.toString();
	}

	/**
	 * packExtra runs before saveAdInfo, in the same way AdDatabaseTest prepares ads for the cache;
	 * the dexid goes to saveAdInfo as its own argument.
	 */
	static void save(long id, String dexid, String key, int page, String title) {
		AdInfo ad = new AdInfo();
		ad.adId = id;
		ad.adKey = key;
		ad.page = page;
		ad.title = title;
		ad.packExtra();
		AdDatabase.saveAdInfo(ad, dexid);
	}

	/**
	 * Runs before each test: collects device info, opens the database and fixes the ad mode to
	 * false, so the ad mode an earlier test left behind does not carry over.
	 */
	@Before
	public void setUp() {
		DeviceInfoCollector.getInstance(context).collectDeviceInfo();
		AdDatabase.getInstance(context);
		AppPrefs.getInstance(context).setCurAdMode(false);
	}

	@Test
	public void loadXmlAdsServesAndCachesTheExitPageList() throws Exception {
		// the first call of a fresh start names the tabs: "list" becomes the first tab key
		repository.loadXmlAds(params("1", "list", "1"));
		assertEquals("list", AppConfig.topKey);
		// Page 1 of the list holds five ads out of two pages.
		AdPage page = repository.loadXmlAds(params("1", "list", "1"));
		assertEquals("Puzzle Quest;Star Runner;Word Garden;Pixel Farm;Ocean Tales;", titles(page.topAds));
		assertEquals(1, page.topPage);
		assertEquals(2, page.topTotalPage);
		page = repository.loadXmlAds(params("1", "list", "2"));
		assertEquals("Chess Master;Sky Racer;Tiny Chef;", titles(page.topAds));
		// The single_ad key answers with one ad in singleAd rather than a list.
		assertEquals("Spring Sale Week", repository.loadXmlAds(params("1", "single_ad", "1")).singleAd.title);

		// The third argument is true; AdDatabaseTest shows that the true form leaves out an ad
		// that reached its view limit, while false still returns it.
		AdPage cached = repository.queryCachedAds("1", "list", true);
		assertEquals("Puzzle Quest;Star Runner;Word Garden;Pixel Farm;Ocean Tales;", titles(cached.topAds));
		assertEquals(2, cached.topTotalPage);
		// The next key was never requested, so its ads were cached from the earlier list or
		// single_ad replies.
		assertEquals("Weather Now;Photo Studio;Music Box;",
				titles(repository.queryCachedAdsByMap(params("1", "next", "1")).nextAds));
	}

	@Test
	public void requestPagedAdsReturnsAndCachesTheServedPage() throws Exception {
		// requestDexAds returns only page 1, which has two ads but not Piano Lessons; the page 2
		// request returns that ad.
		String json = repository.requestDexAds(context, 17, "recommend_list");
		assertTrue(json, json.contains("Night Sky") && json.contains("Recipe Book") && !json.contains("Piano Lessons"));
		AdPage cached = repository.queryCachedAds("17", "recommend_list", false);
		assertEquals("Night Sky;Recipe Book;", titles(cached.topAds));
		assertEquals(2, cached.topTotalPage);
		assertTrue(repository.requestPagedAds(context, 17, "recommend_list", 2).contains("Piano Lessons"));
	}

	@Test
	public void alertPublicAndUgcRequestsReturnThePoolAds() throws Exception {
		// The date and empty strings are passed through as request values. The reply carries key
		// sys_alert, and the ad is then cached under that key for dexid 5.
		String alert = repository.requestAlertAds(context, 5, "", "2026-08-01", "");
		assertTrue(alert, alert.contains("Daily Bonus Reminder") && alert.contains("\"key\":\"sys_alert\""));
		assertEquals("Daily Bonus Reminder;", titles(repository.queryCachedAds("5", "sys_alert", true).topAds));
		// Public and ugc requests for the same dexid return other pools, so neither reply may
		// contain the system alert ad.
		String pub = repository.requestPublicAds(context, 5, "", 7);
		assertTrue(pub, pub.contains("City Festival") && pub.contains("\"key\":\"public_alert\"") && !pub.contains("Daily Bonus"));
		String ugc = repository.requestUgcAds(context, 5, "", 3);
		assertTrue(ugc, ugc.contains("Backup Reminder") && !ugc.contains("Daily Bonus"));
	}

	@Test
	public void requestCommonAdsSortsThePoolByDexAndCachesIt() throws Exception {
		Map<String, String> map = new HashMap<>();
		map.put("dex", "1,2");
		map.put("page", "1");
		// dex names two dexids. topAds holds dexid 1's ads (the single ad, then the list and next
		// ads), and bottomAds holds dexid 2's games, appList and must ads. Dexid 2's appList part
		// is cached under key appList.
		AdPage page = repository.requestCommonAds(map);
		assertEquals("Spring Sale Week;Puzzle Quest;Star Runner;Word Garden;Pixel Farm;Ocean Tales;Weather Now;Photo Studio;Music Box;",
				titles(page.topAds));
		assertEquals("Dragon Valley;Block Blast;Rally Kings;Quick Scanner;Budget Buddy;Fit Steps;Safe Browser;File Box;Mail Go;",
				titles(page.bottomAds));
		assertEquals("Quick Scanner;Budget Buddy;Fit Steps;", titles(repository.queryCachedAds("2", "appList", true).topAds));
	}

	@Test
	public void nonSuccessStatusLeavesTheCache() throws Exception {
		// Dexid 90's reply has a non-success status, so requestPagedAds returns "" and must leave
		// the seeded row as it is.
		save(9001, "90", "kept", 1, "Kept Ad");
		assertEquals("", repository.requestPagedAds(context, 90, "kept", 1));
		assertEquals("Kept Ad;", titles(repository.queryCachedAds("90", "kept", true).topAds));
	}

	@Test
	public void offlineRequestsFallBackToTheCache() throws Exception {
		save(9101, "91", "list", 1, "Offline Ad");
		// Clearing the active network info makes ConnectivityManager report the device as offline.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		int requests = StandIn.server().requests().size();
		// Setting topKey to list, as the first call of a fresh start does, makes the cached list
		// rows come back in topAds.
		AppConfig.topKey = "list";
		assertEquals("Offline Ad;", titles(repository.loadXmlAds(params("91", "list", "1")).topAds));
		// Offline, requestCommonAds returns null instead of a cached page, and neither call adds a
		// server request.
		assertNull(repository.requestCommonAds(new HashMap<String, String>()));
		assertEquals(requests, StandIn.server().requests().size());
	}
}
