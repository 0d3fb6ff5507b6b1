// Stand-in for the host's utilities: array helpers.
package org.corebounce.util;

public class ArrayUtilities {
	/** Index of the first largest element. */
	public static int maxIndex(float[] a) {
		int r = 0;
		for (int i = 1; i < a.length; i++) if (a[i] > a[r]) r = i;
		return r;
	}
}
