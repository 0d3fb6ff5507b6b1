// Stand-in for the host's collections: map from a key to a list of values.
package org.corebounce.collections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiMap<K, V> {
	public final Map<K, List<V>> map = new HashMap<>();

	/** The live list of the key's values; an empty list when there is none. */
	public List<V> get(K key) { return map.getOrDefault(key, new ArrayList<>()); }
	public void put(K key, V value) { map.computeIfAbsent(key, k -> new ArrayList<>()).add(value); }
	public void clear() { map.clear(); }
	public Iterable<V> valueIterator() { return map.values().stream().flatMap(List::stream).toList(); }
}
