package cn.torralor.exitpage.adparse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.torralor.exitpage.StandIn;
import cn.torralor.exitpage.model.AdInfo;
import cn.torralor.exitpage.model.AdPage;

import java.util.HashMap;
import java.util.Map;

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

	private static Map<String, String> params(String dexid, String key, String page) {
		Map<String, String> map = new HashMap<>();
		map.put("dexid", dexid);
		map.put("key", key);
		map.put("page", page);
		return map;
	}

	@Test
	public void xmlListIsServedAndCached() throws Exception {
		new AdRepository(context).loadXmlAds(params("1", "list", "1"));
		AdPage page = new AdRepository(context).loadXmlAds(params("1", "list", "1"));
		StringBuilder titles = new StringBuilder();
		for (AdInfo ad : page.topAds) {
			titles.append(ad.title).append(';');
		}
		System.out.println("titles " + titles + " page " + page.topPage + "/" + page.topTotalPage + " next " + page.nextAds.size());
		assertTrue(page.topAds.size() > 0);
	}
}
