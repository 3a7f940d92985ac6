/*
 * Tests two image paths under Robolectric's native graphics mode, which decodes real pixels. A
 * downloaded PNG must decode at full size, and a bitmap evicted from MemoryCache must not be
 * recycled.
 */
package cn.torralor.exitpage.imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import cn.torralor.exitpage.StandIn;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {
	static {
		StandIn.server();
	}

	@Test
	public void downloadedImageIsDecodedWhole() {
		String url = "http://test-pc.alpha-host.example/peacock/img/banner-7001.png";
		// Deletes any disk-cached copy first, so downloadBitmap has to fetch the URL rather than
		// read a file left by an earlier run.
		new FileDiskCache().getFile(url).delete();
		Bitmap b = new ImageLoader(false).downloadBitmap(url);
		// Both full dimensions are checked, so a downsampled or partly decoded bitmap would fail.
		assertEquals(320, b.getWidth());
		assertEquals(100, b.getHeight());
	}

	@Test
	public void evictedBitmapStaysDrawable() throws Exception {
		MemoryCache cache = new MemoryCache();
		// maxSize is private, so the cap is lowered through reflection.
		Field max = MemoryCache.class.getDeclaredField("maxSize");
		max.setAccessible(true);
		Bitmap shown = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		// Each 100x100 ARGB_8888 bitmap takes 100*100*4 = 40000 bytes, so this cap holds exactly
		// one, and putting b must evict a.
		max.setLong(cache, 40000);
		cache.put("a", shown);
		cache.put("b", Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		assertNull(cache.get("a"));
		// The evicted bitmap may still be drawn on screen, so eviction must drop it from the cache
		// without recycling it.
		assertFalse(shown.isRecycled());
	}
}
