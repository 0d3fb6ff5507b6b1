// Stand-in for the host's collections: map from a key to a set of values.
package org.corebounce.collections;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class MultiMapSet<K, V> {
	public final Map<K, Set<V>> map = new HashMap<>();

	/** The live set of the key's values; an empty set when there is none. */
	public Set<V> get(K key) { return map.getOrDefault(key, new LinkedHashSet<>()); }
	public void put(K key, V value) { map.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(value); }
	public boolean isEmpty() { return map.isEmpty(); }
	public void clear() { map.clear(); }
}
