/*
 * Tests that AdCardView shows an ad's title, description and banner, and passes a banner click to
 * the host listener. It also checks that the card adds one view and one click to the ad's ugc row.
 * The ad comes from the cache filled by PeacockController's start-up update. Counts are read from
 * AdDatabase before and after the card is shown, because the shared database keeps rows from other
 * tests.
 */
package cn.torralor.exitpage.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.torralor.exitpage.StandIn;
import cn.torralor.exitpage.adparse.AdRepository;
import cn.torralor.exitpage.cache.AdDatabase;
import cn.torralor.exitpage.common.AdStore;
import cn.torralor.exitpage.common.AppPrefs;
import cn.torralor.exitpage.common.PeacockController;
import cn.torralor.exitpage.model.AdInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdCardViewTest {
	static {
		StandIn.server();
	}

	/** v, c and l of the ad's ugc row (zeros when there is none); the database outlives a test. */
	static int[] ugcCounts(Activity activity, long id) {
		// Called for its effect, so that the static queryAllUgc has a database instance to read.
		AdDatabase.getInstance(activity);
		Cursor c = AdDatabase.queryAllUgc();
		int[] counts = new int[3];
		// Columns 1, 3, 4 and 5 are read as id, v, c and l. If several rows match the id, the last
		// one read wins.
		while (c.moveToNext()) {
			if (c.getInt(1) == id) {
				counts = new int[] {c.getInt(3), c.getInt(4), c.getInt(5)};
			}
		}
		c.close();
		return counts;
	}

	@Test
	public void cardShowsAdAndHandsClickToHost() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new PeacockController().start(activity);
		// Waits until the start-up update marks the ad data updated, so the cache query below has
		// ads.
		assertTrue(StandIn.await(AppPrefs.getInstance(activity)::isAdDataUpdated));
		AdInfo ad = new AdRepository(activity).queryCachedAds("1", "list", true).topAds.get(0);
		// Flushes pending AdStore writes so the before counts include everything recorded so far.
		AdStore.getInstance(activity).flush();
		int[] before = ugcCounts(activity, ad.adId);
		List<View> clicked = new ArrayList<>();
		AdCardView card = new AdCardView(activity, "list", ad, clicked::add);
		activity.setContentView(card);

		LinearLayout root = (LinearLayout) card.getChildAt(0);
		assertEquals(ad.title, ((TextView) root.getChildAt(0)).getText().toString());
		assertEquals(ad.desc, ((TextView) root.getChildAt(1)).getText().toString());
		ImageView banner = (ImageView) root.getChildAt(2);
		// The banner loads asynchronously, so the test polls until a real bitmap is shown.
		assertTrue(StandIn.await(() -> AdImageViewTest.showsBitmap(banner)));

		banner.performClick();
		assertEquals(1, clicked.size());
		// The clicked view's tag is a JSON string that carries the ad's id.
		assertEquals(ad.adId, new JSONObject((String) clicked.get(0).getTag()).getLong("id"));
		// Replacing the content view detaches the card, and after that the counts are expected in
		// the database.
		activity.setContentView(new View(activity));
		int[] after = ugcCounts(activity, ad.adId);
		// v and c each rise by exactly one: the card's showing counted a view, and the banner
		// click counted a click.
		assertEquals(before[0] + 1, after[0]);
		assertEquals(before[1] + 1, after[1]);
	}
}
