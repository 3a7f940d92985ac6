// Stand-in for the support library's colour helper: the same colour with another alpha.
package android.support.v4.a;

public final class a_2 {
	public static int b(int color, int alpha) {
		return (color & 0x00ffffff) | (alpha << 24);
	}
}
