package cn.torralor.exitpage.common;

import android.graphics.Bitmap;

import cn.torralor.exitpage.model.AdInfo;

/**
 * Receives an image that ImageLoader had to download first, with the ad it was loaded for.
 */
public interface ImageCallback {
    /**
     * Called on the main thread, so views can be updated here directly.
     */
    void onBitmapLoaded(Bitmap bitmap, AdInfo adInfo);
}
