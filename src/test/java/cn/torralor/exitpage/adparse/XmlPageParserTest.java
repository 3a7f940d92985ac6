/*
 * Covers XmlPageParser.load for a first load of every tab without a key and for one tab's later
 * page, and how an empty page clears the cache. The second test seeds two keys of dexid 91 with
 * two pages each. It shows that SimpleXmlPageParser drops only the empty later page, while
 * XmlPageParser drops every page of a key whose page 1 is empty.
 */
package cn.torralor.exitpage.adparse;

import static cn.torralor.exitpage.adparse.AdRepositoryTest.params;
import static cn.torralor.exitpage.adparse.AdRepositoryTest.save;
import static cn.torralor.exitpage.adparse.AdRepositoryTest.titles;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import cn.torralor.exitpage.StandIn;
import cn.torralor.exitpage.cache.AdDatabase;
import cn.torralor.exitpage.common.AppConfig;
import cn.torralor.exitpage.model.AdPage;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XmlPageParserTest {
	static {
		StandIn.server();
	}

	private final Context context = RuntimeEnvironment.getApplication();
	private final XmlPageParser parser = new XmlPageParser(context);

	@Test
	public void loadServesEveryTabThenOneTabsPage() throws Exception {
		AdDatabase.getInstance(context);
		// Set beforehand so the later assertArrayEquals proves that load replaced the categories
		// with the tab names from the reply.
		AppConfig.categories = new String[] {"a", "b", "c"};
		// the list's first load asks page 1 of every tab, without a key
		Map<String, String> all = params("2", null, "1");
		all.remove("key");
		// One load without a key fills games, appList and must with three ads each, and mustTotal
		// shows the must tab has two pages.
		AdPage page = parser.load(all);
		assertEquals("Dragon Valley;Block Blast;Rally Kings;", titles(page.gameAds));
		assertEquals("Quick Scanner;Budget Buddy;Fit Steps;", titles(page.appListAds));
		assertEquals("Safe Browser;File Box;Mail Go;", titles(page.mustAds));
		assertEquals(2, page.mustTotal);
		assertArrayEquals(new String[] {"Games", "Apps", "Must-have"}, AppConfig.categories);

		// Page 2 of appList holds one ad, and the page and total fields are set for that tab.
		page = parser.load(params("2", "appList", "2"));
		assertEquals("Lingo Cards;", titles(page.appListAds));
		assertEquals(2, page.appListPage);
		assertEquals(2, page.appListTotal);
	}

	@Test
	public void pageOneWithoutDataInvalidatesTheKey() throws Exception {
		AdDatabase.getInstance(context);
		// Seeds pages 1 and 2 of keys gone and gone2 under dexid 91, for which the loads below
		// return null.
		save(9111, "91", "gone", 1, "Gone 1");
		save(9112, "91", "gone", 2, "Gone 2");
		save(9113, "91", "gone2", 1, "Gone2 1");
		save(9114, "91", "gone2", 2, "Gone2 2");
		// a later page without data drops that page only
		assertNull(new SimpleXmlPageParser(context).load(params("91", "gone2", "2")));
		assertEquals("Gone2 1;", titles(new SimpleXmlPageParser(context).loadCached(params("91", "gone2", "1")).gameAds));
		// page 1 without data drops every page of the key
		assertNull(parser.load(params("91", "gone", "1")));
		// Page 2 was seeded and never requested, so its absence shows that the whole key was
		// dropped.
		assertNull(parser.loadCached(params("91", "gone", "2")));
	}
}
