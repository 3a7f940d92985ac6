/*
 * Checks that JsonAdParser.fetch returns the ad served for dexid 17's choice_banner, and that
 * loadCached then reads the same ad back from AdDatabase with its key and dexid filled in.
 */
package cn.torralor.exitpage.adparse;

import static cn.torralor.exitpage.adparse.AdRepositoryTest.params;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import cn.torralor.exitpage.StandIn;
import cn.torralor.exitpage.cache.AdDatabase;
import cn.torralor.exitpage.model.AdInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JsonAdParserTest {
	static {
		StandIn.server();
	}

	@Test
	public void fetchServesTheAdAndLoadCachedReadsItBack() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AdDatabase.getInstance(context);
		JsonAdParser parser = new JsonAdParser(context);
		AdInfo ad = parser.fetch(params("17", "choice_banner", "1"));
		assertEquals("Editor's Choice", ad.title);
		assertEquals(1721, ad.adId);
		// loadCached takes the same map as fetch; the adKey and dexId checks show that the cached
		// row keeps the key and dexid the request named.
		AdInfo cached = parser.loadCached(params("17", "choice_banner", "1"));
		assertEquals("Editor's Choice", cached.title);
		assertEquals("choice_banner", cached.adKey);
		assertEquals("17", cached.dexId);
	}
}
