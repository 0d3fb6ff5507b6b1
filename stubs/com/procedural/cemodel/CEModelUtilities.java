// Stand-in for the host's model helpers: the source of an attribute value.
package com.procedural.cemodel;

import com.esri.prt.clients.ce.IDerivable;

public class CEModelUtilities {
	public static String getAttributeSource(IDerivable d, String key, CEObjectAttributeMap map) {
		return CEObjectAttributeMap.of(map.sources, d).get(key);
	}

	public static void setAttributeSourceNoUpdate(IDerivable d, String key, String source, CEObjectAttributeMap map) {
		CEObjectAttributeMap.of(map.sources, d).put(key, source);
	}
}
