package cn.torralor.exitpage.res;

import android.graphics.drawable.Drawable;
import android.util.SparseArray;

/**
 * Drawables the views share, by index (for example 7 the icon placeholder, 8 the cell button).
 * The views clear it when they leave the window.
 */
public final class DrawableCache {
	public static boolean enabled;
	/**
	 * Shared across views. Clearing it when they detach keeps drawables from outliving the window.
	 */
	public static SparseArray<Drawable> drawables = new SparseArray<Drawable>();
}
