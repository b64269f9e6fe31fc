/*
 * Gives random ints, binary search over an ascending int array, and a sleep that ignores
 * interruption.
 */
package game;

import java.util.Random;

public final class Utils {
	private static Random random = new Random(System.currentTimeMillis());

	/**
	 * The result lies in [min, max-1], so randomInt(1, 100) gives 1 to 99. Equal bounds cause a
	 * divide by zero.
	 */
	public static int randomInt(int min, int max) {
		return min + Math.abs(random.nextInt()) % (max - min);
	}

	public static int binarySearch(int[] arr, int key, int from, int high) {
		// the search always starts at index 0; from is not used
		int low = 0;
		// A negative high searches to the end of the array. The method returns -1 when the key is
		// absent.
		if (high < 0) high = arr.length - 1;
		while (low <= high) {
			int mid = (low + high) >> 1;
			int midVal = arr[mid];

			if (midVal == key) return mid;
			else if (key < midVal) high = mid - 1;
			else if (key > midVal) low = mid + 1;
		}
		return -1;
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {}
	}
}
