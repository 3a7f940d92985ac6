/*
 * Checks that AdLayoutLoader.fetchLayout first returns the served layout JSON and, once AppPrefs
 * marks ad data as updated, returns the same layout without another server request. The blocks
 * helper flattens each reply to text so the two replies can be compared as strings.
 */
package cn.torralor.exitpage.adparse;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import cn.torralor.exitpage.StandIn;
import cn.torralor.exitpage.cache.DeviceInfoCollector;
import cn.torralor.exitpage.common.AppPrefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdLayoutLoaderTest {
	static {
		StandIn.server();
	}

	/**
	 * Asserts status 1000, then writes one line per layout block: its key, total_page and each ad
	 * title followed by ';'. For example, a recommend_list block with total_page 2 and two ads
	 * gives "recommend_list 2:Night Sky;Recipe Book;".
	 */
	private static String blocks(String reply) throws Exception {
		JSONObject json = new JSONObject(reply);
		assertEquals(1000, json.getInt("status"));
		JSONArray layout = json.getJSONObject("data").getJSONArray("layout");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < layout.length(); i++) {
			JSONObject block = layout.getJSONObject(i);
			sb.append(block.getString("key")).append(' ').append(block.getInt("total_page")).append(':');
			for (int j = 0; j < block.getJSONArray("ads").length(); j++) {
				sb.append(block.getJSONArray("ads").getJSONObject(j).getString("title")).append(';');
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	@Test
	public void fetchLayoutServesThenReadsTheCachedLayout() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DeviceInfoCollector.getInstance(context).collectDeviceInfo();
		// With the updated flag false, the first fetch goes to the server.
		AppPrefs.getInstance(context).setAdDataUpdated(false);
		String expected = "recommend_banner 1:Summer Picks;\nrecommend_list 2:Night Sky;Recipe Book;\n"
				+ "choice_banner 1:Editor's Choice;\nchoice_list 1:Habit Tracker;\n";
		assertEquals(expected, blocks(new AdLayoutLoader().fetchLayout(context, "", "1")));
		AppPrefs.getInstance(context).setAdDataUpdated(true);
		// The request count taken here must not change through the second fetch, which shows that
		// fetch was read from the cache.
		int requests = StandIn.server().requests().size();
		String cached = new AdLayoutLoader().fetchLayout(context, "", "1");
		assertEquals(requests, StandIn.server().requests().size());
		assertEquals(expected, blocks(cached));
	}
}
