// Stand-in for the host's CGA layer: a rule file with its attributes and change listeners.
package com.procedural.cga;

import com.esri.cgac.AbstractRuleFileInfo;
import com.esri.prt.clients.ce.IDerivable;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.cemodel.CESelectionProvider;

import java.util.ArrayList;
import java.util.List;

public class CERuleFile extends AbstractRuleFileInfo {
	final List<ICERuleFileChangedListener> listeners = new ArrayList<>();

	public CERuleFile(CGAEntry... entries) { super(entries); }

	/** The rule file of a shape (its rule base). */
	public static CERuleFile getRuleFile(IDerivable d) { return d.getRuleBase() instanceof CERuleFile f ? f : null; }
	public void addChangeListener(ICERuleFileChangedListener l) { listeners.add(l); }
	public void removeChangeListener(ICERuleFileChangedListener l) { listeners.remove(l); }

	/** After an edit: tells the listeners, then the host re-derives the current model's shapes. */
	public void fireChanged() {
		for (ICERuleFileChangedListener l : new ArrayList<>(listeners)) l.changed(this, true, false, true);
		CEModel m = CEModelProvider.getDefault().getCurrentModel();
		if (m != null) {
			CESelectionProvider sp = m.getSelectionProvider();
			sp.setSTObjects(sp.getSTObjects());
		}
	}
}
