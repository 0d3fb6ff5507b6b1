// Stand-in for the host's collections: growable list of longs.
package org.corebounce.collections;

import java.util.Arrays;

public class LongList {
	private long[] a = new long[8];
	private int size;

	public void add(long v) {
		if (size == a.length) a = Arrays.copyOf(a, size * 2);
		a[size++] = v;
	}
	public int size() { return size; }
	/** The backing array; entries from size() on are 0. */
	public long[] _getArray() { return a; }
}
