// Stand-in for the host's model: provides the current model.
package com.procedural.cemodel;

import java.util.ArrayList;
import java.util.List;

public class CEModelProvider {
	static final CEModelProvider instance = new CEModelProvider();
	CEModel current;
	final List<ICEActiveCEModelChangeListener> listeners = new ArrayList<>();

	public static CEModelProvider getDefault() { return instance; }
	public CEModel getCurrentModel() { return current; }

	public void setCurrentModel(CEModel m) {
		CEModel old = current;
		current = m;
		for (ICEActiveCEModelChangeListener l : new ArrayList<>(listeners)) l.activeModelChanged(old, m);
	}

	public void addActiveCEModelChangedListener(ICEActiveCEModelChangeListener l) { listeners.add(l); }
	public void removeActiveCEModelChangedListener(ICEActiveCEModelChangeListener l) { listeners.remove(l); }
}
