package cn.torralor.exitpage.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;

import cn.torralor.exitpage.model.AdInfo;

/**
 * Loads ad images from a cache directory, downloading them there with DownloadTask2 when missing.
 * A url is cached under its last path segment, without the query and URL-decoded, which is the
 * name DownloadTask2 gives the finished file.
 */
public final class ImageLoader {
    /** Ends with "/", as DownloadTask2 appends the file name directly. */
    final String cacheDir;

    public ImageLoader(String dir) {
        this.cacheDir = dir;
        new File(dir).mkdirs();
    }

    public final Bitmap loadImage(String url, int width, ImageCallback callback) {
        return loadImage(url, width, callback, null);
    }

    /**
     * Returns the cached image at once. Otherwise returns null and starts a download whose result
     * reaches callback on the main thread; a null callback only fills the cache for a later call.
     */
    public final Bitmap loadImage(String url, int width, final ImageCallback callback, final AdInfo adInfo) {
        // For example, ".../a/b%20c.png?x=1" is cached as "b c.png".
        String name = url;
        if (name.contains("?")) {
            name = name.substring(0, name.indexOf("?"));
        }
        // The url is decoded before the last "/" is found, so an encoded %2F also splits the name.
        name = URLDecoder.decode(name);
        name = name.substring(name.lastIndexOf("/") + 1);
        // Two urls that end in the same file name share one cache file.
        File file = new File(this.cacheDir + name);
        if (file.exists()) {
            return decodeScaled(file.getAbsolutePath(), width);
        }
        // A new handler for each call carries this call's callback and adInfo.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (callback != null) {
                    callback.onBitmapLoaded((Bitmap) msg.obj, adInfo);
                }
            }
        };
        // Writing to a .tmp name first keeps a partial download from passing the exists check
        // above.
        new DownloadTask2(this, url, new File(this.cacheDir + name + ".tmp"), name, handler, file, width).start();
        return null;
    }

    /** Copies in to out until the end of in, and returns the number of bytes copied. */
    public static long copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            total += count;
        }
        out.flush();
        return total;
    }

    /**
     * Decodes the image file at path scaled to width pixels wide, keeping its aspect ratio; null
     * when the file is missing or not an image.
     */
    public static Bitmap decodeScaled(String path, int width) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        // Subsamples by powers of two while the image stays at least width wide.
        int sampleSize = 1;
        // For example, with outWidth 1000 and width 200, the sample size goes to 2 and then 4 (250
        // wide); 8 would give 125, which is too narrow.
        while (width > 0 && options.outWidth / (sampleSize * 2) >= width) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null || width <= 0 || bitmap.getWidth() == width) {
            return bitmap;
        }
        // This keeps the aspect ratio: 250x100 scaled to width 200 is 80 high. The height is never
        // below 1.
        int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // createScaledBitmap can return its input unchanged, and recycling it then would break the
        // result.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
