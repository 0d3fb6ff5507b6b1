// Stand-in for the host's model: undoable changes of attribute values, each followed by a derivation.
package com.procedural.cemodel;

import com.esri.prt.clients.ce.CGAListenerRegistry;
import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IDerivable;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.corebounce.operations.OperationManager;

public class AttributeOperations {
	static class Change implements OperationManager.Operation {
		final CEModel model;
		final String name;
		final CEObjectAttributeMap before;
		CEObjectAttributeMap after;

		Change(CEModel model, CEObjectAttributeMap before, CEObjectAttributeMap after, String name) {
			this.model = model;
			this.before = before;
			this.after = after;
			this.name = name;
		}

		public String getName() { return name; }
		public void undo() { apply(before); }
		public void redo() { apply(after); }

		void apply(CEObjectAttributeMap m) {
			model.getAttributeMap().putAll(m);
			derive(m);
		}
	}

	public static void changeAttributes(OperationManager.OP op, CEModel model, CEObjectAttributeMap before, CEObjectAttributeMap after, String name) {
		OperationManager.instance.run(op, new Change(model, before, after, name));
	}

	/** Replaces the after-state of the last change in the history, also after the interactive change ended; the map already holds it. */
	public static void replaceLastOperationChangeAttributes(CEObjectAttributeMap after) {
		List<OperationManager.Operation> history = OperationManager.instance.undoStack;
		if (!history.isEmpty() && history.get(history.size() - 1) instanceof Change last) last.after = after;
		derive(after);
	}

	/** Merges go to the last change in the history, so there is nothing to close. */
	public static void endInteractiveChange() {}
	public static String getChangeAttrOpName(String key) { return "Change " + key; }

	/** The host re-derives the changed shapes and tells the CGA listeners. */
	static void derive(CEObjectAttributeMap m) {
		Set<DerivationContext> dcs = new LinkedHashSet<>();
		for (IDerivable d : m.values.keySet()) dcs.add(d.getDerivationContext());
		if (!dcs.isEmpty()) CGAListenerRegistry.derive(dcs);
	}
}
