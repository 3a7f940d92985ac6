// Stand-in for the support library's styleable table: the item attributes of a colour state list.
package android.support.v7.a;

import cn.torralor.exitpage.R;

public final class k {
	public static final int[] aB = R.styleable.ColorStateListItem;
	public static final int aC = R.styleable.ColorStateListItem_android_color;
	public static final int aD = R.styleable.ColorStateListItem_android_alpha;
	public static final int aE = R.styleable.ColorStateListItem_alpha;
}
