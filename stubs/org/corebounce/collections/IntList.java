// Stand-in for the host's collections: growable list of ints.
package org.corebounce.collections;

import java.util.Arrays;

public class IntList {
	private int[] a;
	private int size;

	public IntList() { this(8); }
	public IntList(int capacity) { a = new int[Math.max(capacity, 1)]; }

	public void add(int v) {
		if (size == a.length) a = Arrays.copyOf(a, size * 2);
		a[size++] = v;
	}
	public int get(int i) { return a[i]; }
	public int size() { return size; }
	/** The backing array; entries from size() on are 0. */
	public int[] _getArray() { return a; }
}
