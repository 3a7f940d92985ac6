// Stand-in for the support library's array helper: appends at an index, doubling a full array.
package android.support.v7.content.res;

import java.util.Arrays;

final class GrowingArrayUtils {
	static int[] append(int[] array, int size, int value) {
		if (size >= array.length) {
			array = Arrays.copyOf(array, Math.max(1, array.length * 2));
		}
		array[size] = value;
		return array;
	}

	static Object[] append(Object[] array, int size, Object value) {
		if (size >= array.length) {
			array = Arrays.copyOf(array, Math.max(1, array.length * 2));
		}
		array[size] = value;
		return array;
	}
}
