/*
 * Checks that SimpleXmlPageParser.load returns page 2 of dexid 2's games tab with its page and
 * total numbers, and that loadCached reads the same ads back from AdDatabase. Only the games
 * fields of AdPage are read: gameAds, gamesPage and gamesTotal.
 */
package cn.torralor.exitpage.adparse;

import static cn.torralor.exitpage.adparse.AdRepositoryTest.params;
import static cn.torralor.exitpage.adparse.AdRepositoryTest.titles;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import cn.torralor.exitpage.StandIn;
import cn.torralor.exitpage.cache.AdDatabase;
import cn.torralor.exitpage.model.AdPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimpleXmlPageParserTest {
	static {
		StandIn.server();
	}

	@Test
	public void loadServesAndCachesTheKeysPage() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AdDatabase.getInstance(context);
		SimpleXmlPageParser parser = new SimpleXmlPageParser(context);
		AdPage page = parser.load(params("2", "games", "2"));
		assertEquals("Hidden Castle;Golf Stars;", titles(page.gameAds));
		assertEquals(2, page.gamesPage);
		assertEquals(2, page.gamesTotal);
		// loadCached with the same map must return the two ads that load just stored.
		assertEquals("Hidden Castle;Golf Stars;", titles(parser.loadCached(params("2", "games", "2")).gameAds));
	}
}
