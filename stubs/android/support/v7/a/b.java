// Stand-in for the support library's attribute ids: the app's own alpha attribute.
package android.support.v7.a;

import cn.torralor.exitpage.R;

public final class b {
	public static final int p = R.attr.alpha;
}
