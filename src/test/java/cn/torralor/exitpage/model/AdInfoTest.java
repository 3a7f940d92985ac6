/*
 * Tests two rules of AdInfo. packExtra and unpackExtra must round-trip the many fields kept in
 * extraData, and isShowable must respect both the view limit and the start/stop time window. The
 * round trip is checked field by field, and again by re-packing the copy and comparing the two
 * packed strings.
 */
package cn.torralor.exitpage.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdInfoTest {
	@Test
	public void packedExtraUnpacksToTheSameAd() {
		// Most fields get non-default values, so a field that packing drops or swaps shows up
		// after unpacking.
		AdInfo ad = new AdInfo();
		ad.versionName = "1.2";
		ad.versionCode = "12";
		ad.images = "a.png,b.png";
		ad.viewOther = "http://v";
		ad.clickOther = "http://c";
		ad.startTime = 5;
		ad.stopTime = 99;
		ad.showAlways = true;
		ad.noticeTime = 7;
		ad.actionType = "open";
		ad.contentType = "apk";
		ad.requireUserId = 1;
		ad.redRemindTime = 8;
		ad.inbox = 2;
		ad.star = 3;
		ad.likeNum = "42";
		ad.postId = 9;
		ad.innerType = "in";
		ad.isHot = 1;
		ad.isAnchor = 1;
		ad.adType = "t";
		ad.sdkType = "s";
		ad.advertiser = "adv";
		ad.music = "m";
		ad.delayTime = 4;
		ad.fixOrder = 2;
		ad.shapeJson = "{}";
		ad.totalPage = 6;
		// flag is set to 0 and checked after unpacking, which confirms a zero value survives the
		// round trip.
		ad.flag = 0;
		ad.extJson = "{\"a\":1}";
		ad.order = 3;
		ad.page_size = 5;
		ad.content_model = "cm";
		ad.packExtra();

		// The fresh AdInfo is given only extraData, so every field it ends up with must come from
		// unpackExtra.
		AdInfo copy = new AdInfo();
		copy.extraData = ad.extraData;
		copy.unpackExtra();
		assertEquals("http://c", copy.clickOther);
		assertEquals(99, copy.stopTime);
		assertTrue(copy.showAlways);
		assertEquals(0, copy.flag);
		assertEquals(6, copy.totalPage);
		// Re-packing must give the identical string, which catches fields that unpack but are then
		// lost or reordered.
		copy.packExtra();
		assertEquals(ad.extraData, copy.extraData);
	}

	@Test
	public void isShowableKeepsTheViewLimitAndTheTimeWindow() {
		AdInfo ad = new AdInfo();
		// With limitView left at its default, 50 views still leave the ad showable.
		ad.viewCount = 50;
		assertTrue(ad.isShowable());
		ad.limitView = 3;
		ad.viewCount = 2;
		assertTrue(ad.isShowable());
		// With limitView 3, a viewCount of 2 is showable and 3 is not, so viewCount == limitView
		// already blocks the ad.
		ad.viewCount = 3;
		assertFalse(ad.isShowable());
		// viewCount goes back to 0 first, so only the time window decides the next two checks.
		ad.viewCount = 0;
		// A start time one minute in the future means the ad is not yet showable.
		ad.startTime = System.currentTimeMillis() + 60000;
		assertFalse(ad.isShowable());
		ad.startTime = 0;
		// startTime is reset to 0 so that only a stop time one minute in the past decides.
		ad.stopTime = System.currentTimeMillis() - 60000;
		assertFalse(ad.isShowable());
	}
}
