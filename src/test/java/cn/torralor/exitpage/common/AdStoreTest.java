/*
 * Checks that AdStore.recordAction only buffers actions until flush writes them into AdDatabase's
 * ugc table, adding to any stored row. It also checks that an unknown action type counts nothing,
 * through either AdStore or increaseUgcCount. The ugc, plus and bean helpers are shared with other
 * tests. Because the database outlives a test, assertions compare against counts read beforehand
 * rather than fixed numbers.
 */
package cn.torralor.exitpage.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.database.Cursor;

import cn.torralor.exitpage.StandIn;
import cn.torralor.exitpage.cache.AdDatabase;
import cn.torralor.exitpage.model.AdUgcBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdStoreTest {
	static {
		StandIn.server();
	}

	private final Context context = RuntimeEnvironment.getApplication();

	/** v, c, l, s of the ugc row of id (the database outlives a test), all 0 when there is none. */
	public static int[] ugc(Context context, int id) {
		// Opens the database itself, so callers in other test classes need no setup.
		AdDatabase.getInstance(context);
		Cursor cursor = AdDatabase.queryAllUgc();
		int[] counts = new int[4];
		while (cursor.moveToNext()) {
			if (cursor.getInt(1) == id) {
				counts = new int[] {cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor.getInt(6)};
			}
		}
		cursor.close();
		return counts;
	}

	/**
	 * Adds a delta to each counter; for example, plus({1,0,0,0}, 2, 1, 1, 1) gives {3,1,1,1}.
	 */
	static int[] plus(int[] counts, int v, int c, int l, int s) {
		return new int[] {counts[0] + v, counts[1] + c, counts[2] + l, counts[3] + s};
	}

	/**
	 * remoteId picks the ugc row, and dexId and pkg fill the rest of the bean passed to
	 * recordAction.
	 */
	static AdUgcBean bean(int id) {
		AdUgcBean bean = new AdUgcBean();
		bean.remoteId = id;
		bean.dexId = "1";
		bean.pkg = "com.example.t4";
		return bean;
	}

	@Test
	public void recordedActionsReachUgcTableOnFlush() {
		int[] before = ugc(context, 4101);
		AdStore store = AdStore.getInstance(context);
		AdUgcBean bean = bean(4101);
		store.recordAction(bean, 0);
		store.recordAction(bean, 0);
		store.recordAction(bean, 1);
		store.recordAction(bean, 2);
		store.recordAction(bean, 3);
		// A null bean is ignored, and before flush the table is still unchanged.
		store.recordAction(null, 1);
		assertArrayEquals(before, ugc(context, 4101));
		store.flush();
		// Two type-0 calls and one call each of types 1, 2 and 3 add 2, 1, 1 and 1.
		assertArrayEquals(plus(before, 2, 1, 1, 1), ugc(context, 4101));
		// the next flush adds to the stored row
		store.recordAction(bean, 1);
		store.flush();
		assertArrayEquals(plus(before, 2, 2, 1, 1), ugc(context, 4101));
	}

	@Test
	public void unknownActionTypesCountNothing() {
		AdDatabase.getInstance(context);
		// the controller's addAdUgc path inserts no row for an unknown type
		AdDatabase.increaseUgcCount(4102, 9);
		Cursor cursor = AdDatabase.queryAllUgc();
		while (cursor.moveToNext()) {
			assertNotEquals(4102, cursor.getInt(1));
		}
		cursor.close();
		// Once one click has created the row, type 9 through both paths leaves it as counted.
		AdDatabase.increaseUgcCount(4102, 1);
		int[] counted = ugc(context, 4102);
		AdDatabase.increaseUgcCount(4102, 9);
		AdStore.getInstance(context).recordAction(bean(4102), 9);
		AdStore.getInstance(context).flush();
		assertArrayEquals(counted, ugc(context, 4102));
	}
}
