/*
 * Tests PageLoader's fetchPages and fetchPagesFallback for served, cached and failed pages.
 * fetchPages asks the server while AppPrefs says ad data is not updated, and reads page 1 from the
 * cache once it is. Both methods return cached rows when a reply cannot be read as JSON or has a
 * refused status. Offline, fetchPagesFallback gives null for a key it had just served. setUp
 * clears the updated flag so each test starts by going to the server.
 */
package cn.torralor.exitpage.adparse;

import static cn.torralor.exitpage.adparse.AdRepositoryTest.save;
import static cn.torralor.exitpage.adparse.AdRepositoryTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import cn.torralor.exitpage.StandIn;
import cn.torralor.exitpage.cache.AdDatabase;
import cn.torralor.exitpage.cache.DeviceInfoCollector;
import cn.torralor.exitpage.common.AppPrefs;
import cn.torralor.exitpage.model.AdPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PageLoaderTest {
	static {
		StandIn.server();
	}

	private final Context context = RuntimeEnvironment.getApplication();
	private final PageLoader loader = new PageLoader(context);

	@Before
	public void setUp() {
		DeviceInfoCollector.getInstance(context).collectDeviceInfo();
		AdDatabase.getInstance(context);
		AppPrefs.getInstance(context).setAdDataUpdated(false);
	}

	@Test
	public void fetchPagesServesAndCachesEachPage() {
		// Page 1 reports totalPage 2, and page 2 holds the one remaining ad with page set to 2.
		AdPage page = loader.fetchPages("17", "recommend_list", "1");
		assertEquals("Night Sky;Recipe Book;", titles(page.ads));
		assertEquals(2, page.totalPage);
		page = loader.fetchPages("17", "recommend_list", "2");
		assertEquals("Piano Lessons;", titles(page.ads));
		assertEquals(2, page.page);
		// once the start-up update worked, page 1 comes from the cache without a request
		AppPrefs.getInstance(context).setAdDataUpdated(true);
		int requests = StandIn.server().requests().size();
		assertEquals("Night Sky;Recipe Book;", titles(loader.fetchPages("17", "recommend_list", "1").ads));
		assertEquals(requests, StandIn.server().requests().size());
	}

	@Test
	public void fetchPagesFallbackReturnsTheServedPage() {
		// choice_list has a single page holding a single ad.
		AdPage page = loader.fetchPagesFallback("17", "choice_list", "1");
		assertEquals("Habit Tracker;", titles(page.ads));
		assertEquals(1, page.totalPage);
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Offline, the fallback returns null even for the key it served just before.
		assertNull(loader.fetchPagesFallback("17", "choice_list", "1"));
	}

	@Test
	public void failingOrRefusedRequestsFallBackToTheCache() {
		// dexid 1 answers XML, which is no JSON reply; dexid 90 answers status 4000
		save(9102, "1", "pl_kept", 1, "Xml Kept");
		// The seeded row comes back when the reply cannot be read as JSON.
		assertEquals("Xml Kept;", titles(loader.fetchPages("1", "pl_kept", "1").ads));
		save(9002, "90", "pl_kept", 1, "Refused Kept");
		// A refused status also falls back to the cache, from both methods and again when offline.
		assertEquals("Refused Kept;", titles(loader.fetchPages("90", "pl_kept", "1").ads));
		assertEquals("Refused Kept;", titles(loader.fetchPagesFallback("90", "pl_kept", "1").ads));
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("Refused Kept;", titles(loader.fetchPages("90", "pl_kept", "1").ads));
	}
}
