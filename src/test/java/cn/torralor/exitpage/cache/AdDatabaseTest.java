/*
 * Follows one ad's ugc row in AdDatabase. increaseUgcCount adds one to a single counter for each
 * known type, mergeAdUgc adds a bean's counts, and each change keeps the DES-encrypted ngis column
 * in step with the plain counters. The ad is saved with limitView 3. Once its views reach 3,
 * queryCachedAds with true leaves it out, while false still returns it with viewCount 3.
 * AppHolder.context is set before the database is used.
 */
package cn.torralor.exitpage.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import cn.torralor.exitpage.StandIn;
import cn.torralor.exitpage.adparse.AdRepository;
import cn.torralor.exitpage.app.AppHolder;
import cn.torralor.exitpage.model.AdInfo;
import cn.torralor.exitpage.model.AdUgcBean;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdDatabaseTest {
	static {
		StandIn.server();
	}

	private static final int ID = 880001;

	/** v, c, l, s of the ugc row and its ngis as the collector decodes it. */
	private static String ugcRow() throws Exception {
		// Scans every ugc row and keeps the one whose column 1 equals ID; columns 3 to 6 hold v,
		// c, l and s, and column 13 holds the ngis as hex.
		Cursor cursor = AdDatabase.queryAllUgc();
		String row = null;
		while (cursor.moveToNext()) {
			if (cursor.getInt(1) == ID) {
				Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("tr0exitp".getBytes(StandardCharsets.US_ASCII), "DES"));
				String hex = cursor.getString(13);
				// Each pair of hex digits becomes one byte, so 32 digits give 16 bytes to decrypt;
				// the decrypted bytes are read as UTF-8.
				byte[] bytes = new byte[hex.length() / 2];
				for (int i = 0; i < bytes.length; i++) {
					bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
				}
				// Puts the plain counters before the decoded ngis, for example "0,1,0,0
				// 880001,0,1,0,0" after one click.
				row = cursor.getInt(3) + "," + cursor.getInt(4) + "," + cursor.getInt(5) + "," + cursor.getInt(6)
						+ " " + new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
			}
		}
		cursor.close();
		return row;
	}

	@Test
	public void ugcCountersKeepTheirNgisAndViewsFeedTheViewLimit() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AppHolder.context = context;
		AdDatabase.getInstance(context);
		AdInfo ad = new AdInfo();
		ad.adId = ID;
		ad.adKey = "limited";
		ad.title = "Limited Ad";
		ad.limitView = 3;
		ad.packExtra();
		AdDatabase.saveAdInfo(ad, "92");
		AdRepository repository = new AdRepository(context);
		assertEquals(1, repository.queryCachedAds("92", "limited", true).topAds.size());

		// Type 1 adds a click, while type 9 is unknown and changes neither the counters nor the
		// ngis.
		AdDatabase.increaseUgcCount(ID, 1);
		assertEquals("0,1,0,0 " + ID + ",0,1,0,0", ugcRow());
		AdDatabase.increaseUgcCount(ID, 9);
		assertEquals("0,1,0,0 " + ID + ",0,1,0,0", ugcRow());
		AdDatabase.increaseUgcCount(ID, 2);
		AdDatabase.increaseUgcCount(ID, 3);
		// Types 2, 3 and 0 each add one to l, s and v, which gives 1,1,1,1.
		AdDatabase.increaseUgcCount(ID, 0);
		assertEquals("1,1,1,1 " + ID + ",1,1,1,1", ugcRow());

		AdUgcBean bean = new AdUgcBean();
		bean.remoteId = ID;
		bean.viewCount = 2;
		bean.clickCount = 3;
		// Merging 2 views and 3 clicks onto the stored 1 and 1 gives 3 and 4, and the ngis is
		// rewritten to match.
		assertTrue(AdDatabase.mergeAdUgc(bean) > 0);
		assertEquals("3,4,1,1 " + ID + ",3,4,1,1", ugcRow());

		// one view counted by increaseUgcCount and two merged: the ad reached its limit of 3
		assertEquals(0, repository.queryCachedAds("92", "limited", true).topAds.size());
		// With false the limited ad is still returned, and its viewCount shows the three counted
		// views.
		assertEquals(3, repository.queryCachedAds("92", "limited", false).topAds.get(0).viewCount);
	}
}
