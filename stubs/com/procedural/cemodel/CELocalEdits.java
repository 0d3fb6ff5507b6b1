// Stand-in for the host's local edits: attribute values edited on selected shape-tree nodes (leaves) of the selected shape.
package com.procedural.cemodel;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.lib3d2.ui.ILocalEdits;

public class CELocalEdits implements ILocalEdits {
	/** Tree keys of the edited nodes, per attribute name with style. */
	public final Map<String, Set<String>> locations = new HashMap<>();
	public final Set<String> selectedLeafes = new LinkedHashSet<>(), global = new HashSet<>(), belowSelection = new HashSet<>();
	public final Map<String, Object> values = new HashMap<>();
	/** The edits received, in order. */
	public final List<PropertyChangeEvent> changes = new ArrayList<>();

	public Object getValue(String name) { return values.get(name); }
	public boolean hasEditLocations(String name) { return locations.containsKey(name); }
	public boolean isGlobal(String name) { return global.contains(name); }
	public boolean isBelowSelection(String name) { return belowSelection.contains(name); }
	public Set<String> getSelectedLeafes() { return selectedLeafes; }

	/** An edit "name" or "name{merge:true}": sets the value on the selected leaves, then the host re-derives the shape. */
	public void propertyChange(PropertyChangeEvent e) {
		changes.add(e);
		String name = e.getPropertyName().replace("{merge:true}", "");
		values.put(name, e.getNewValue());
		locations.computeIfAbsent(name, k -> new HashSet<>()).addAll(selectedLeafes);
		CESelectionProvider sp = CEModelProvider.getDefault().getCurrentModel().getSelectionProvider();
		sp.setSTObjects(sp.getSTObjects());
	}
}
