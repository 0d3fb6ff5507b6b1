// Stand-in for the host's local-edits API: per-node attribute edits of the selected shape.
package org.corebounce.lib3d2.ui;

import java.beans.PropertyChangeListener;
import java.util.Set;

public interface ILocalEdits extends PropertyChangeListener {
	Object getValue(String nameWithStyle);
	boolean hasEditLocations(String nameWithStyle);
	boolean isGlobal(String nameWithStyle);
	boolean isBelowSelection(String nameWithStyle);
	Set<String> getSelectedLeafes();
}
