// Stand-in for the host's model: shapes' attribute values, selection, UI, origin and preference stores.
package com.procedural.cemodel;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.lib3d2.trans.IC3DOriginProvider;

public class CEModel implements IC3DOriginProvider {
	final C3DOrigin origin = new C3DOrigin();
	final CESelectionProvider selectionProvider = new CESelectionProvider();
	final CEObjectAttributeMap attributeMap = new CEObjectAttributeMap();
	final CEModelUI ui = new CEModelUI(this);
	final Map<String, Properties> stores = new HashMap<>();

	public C3DOrigin getOrigin() { return origin; }
	public CESelectionProvider getSelectionProvider() { return selectionProvider; }
	public CEObjectAttributeMap getAttributeMap() { return attributeMap; }
	public CEModelUI getUI() { return ui; }
	public Properties getStore(String name) { return stores.computeIfAbsent(name, k -> new Properties()); }
}
