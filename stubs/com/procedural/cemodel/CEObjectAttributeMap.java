// Stand-in for the host's model: attribute values and their sources, per shape and key.
package com.procedural.cemodel;

import com.esri.prt.clients.ce.IDerivable;

import java.util.HashMap;
import java.util.Map;

public class CEObjectAttributeMap {
	/** Source of a value that the user set. */
	public static final String USER_UUID = "user";
	final Map<IDerivable, Map<String, Object>> values = new HashMap<>();
	final Map<IDerivable, Map<String, String>> sources = new HashMap<>();

	public CEObjectAttributeMap() {}

	/** A copy of the given shapes' values and sources. */
	public CEObjectAttributeMap(IDerivable[] shapes, CEObjectAttributeMap map) {
		for (IDerivable d : shapes) copy(d, map);
	}

	/** Replaces d's values and sources by copies of from's. */
	void copy(IDerivable d, CEObjectAttributeMap from) {
		values.put(d, new HashMap<>(of(from.values, d)));
		sources.put(d, new HashMap<>(of(from.sources, d)));
	}

	static <V> Map<String, V> of(Map<IDerivable, Map<String, V>> m, IDerivable d) { return m.computeIfAbsent(d, k -> new HashMap<>()); }
	public void put(IDerivable d, String key, Object value) { of(values, d).put(key, value); }
	public Object get(IDerivable d, String key) { return of(values, d).get(key); }

	/** Replaces the values and sources of the shapes that m holds by m's. */
	public void putAll(CEObjectAttributeMap m) {
		for (IDerivable d : m.values.keySet()) copy(d, m);
	}
}
