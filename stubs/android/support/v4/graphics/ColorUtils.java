// Stand-in for the support library's colour helper: the same colour with another alpha.
package android.support.v4.graphics;

public final class ColorUtils {
	public static int setAlphaComponent(int color, int alpha) {
		// Alpha outside 0 to 255 is not rejected here, unlike the support library, which throws
		// IllegalArgumentException.
		return (color & 0x00ffffff) | (alpha << 24);
	}
}
