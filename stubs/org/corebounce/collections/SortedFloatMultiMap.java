// Stand-in for the host's collections: values sorted by a float key, several per key.
package org.corebounce.collections;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class SortedFloatMultiMap<V> {
	public static class Entry<V> {
		public final float key;
		public final V value;

		Entry(float key, V value) { this.key = key; this.value = value; }
	}

	private final TreeMap<Float, List<V>> map = new TreeMap<>();
	private int size;

	public void put(float key, V value) {
		map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
		size++;
	}
	public int size() { return size; }
	/** Entries by ascending key, values of one key in insertion order. */
	public Set<Entry<V>> entrySet() {
		Set<Entry<V>> r = new LinkedHashSet<>();
		map.forEach((k, l) -> l.forEach(v -> r.add(new Entry<>(k, v))));
		return r;
	}
}
