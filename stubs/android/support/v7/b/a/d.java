// Stand-in for the support library's array helper: appends at an index, growing a full array.
package android.support.v7.b.a;

import java.lang.reflect.Array;

final class d {
	static int[] a(int[] array, int size, int value) {
		if (size + 1 > array.length) {
			int[] grown = new int[size <= 4 ? 8 : size * 2];
			System.arraycopy(array, 0, grown, 0, size);
			array = grown;
		}
		array[size] = value;
		return array;
	}

	static Object[] a(Object[] array, int size, Object value) {
		if (size + 1 > array.length) {
			Object[] grown = (Object[]) Array.newInstance(array.getClass().getComponentType(), size <= 4 ? 8 : size * 2);
			System.arraycopy(array, 0, grown, 0, size);
			array = grown;
		}
		array[size] = value;
		return array;
	}
}
