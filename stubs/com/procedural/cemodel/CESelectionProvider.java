// Stand-in for the host's model: the selection (JFace selection provider), the shapes being derived, local edits.
package com.procedural.cemodel;

import com.esri.prt.clients.ce.CGAListenerRegistry;
import com.esri.prt.clients.ce.DerivationContext;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.corebounce.lib3d2.ui.ILocalEdits;
import org.corebounce.ui.IEditObjectsChangedListener.EditObjectMode;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;

public class CESelectionProvider implements ISelectionProvider {
	final List<ISelectionChangedListener> listeners = new ArrayList<>();
	ISelection selection = StructuredSelection.EMPTY;
	IStructuredSelection stObjects = StructuredSelection.EMPTY;
	public ILocalEdits localEdits;
	public EditObjectMode editObjectMode = EditObjectMode.SHAPES;

	public void addSelectionChangedListener(ISelectionChangedListener l) { listeners.add(l); }
	public void removeSelectionChangedListener(ISelectionChangedListener l) { listeners.remove(l); }
	public ISelection getSelection() { return selection; }

	public void setSelection(ISelection s) {
		selection = s;
		SelectionChangedEvent e = new SelectionChangedEvent(this, s);
		for (ISelectionChangedListener l : new ArrayList<>(listeners)) l.selectionChanged(e);
	}

	public IStructuredSelection getSTObjects() { return stObjects; }

	/** Sets the objects whose shape trees are wanted; the host derives their contexts and tells the CGA listeners. */
	public void setSTObjects(IStructuredSelection s) {
		stObjects = s;
		Set<DerivationContext> dcs = new LinkedHashSet<>();
		for (Object o : s.toList())
			if (o instanceof DerivationContext dc) dcs.add(dc);
		if (!dcs.isEmpty()) CGAListenerRegistry.derive(dcs);
	}

	public ILocalEdits getLocalEdits() { return localEdits; }
	public EditObjectMode getEditObjectMode() { return editObjectMode; }
}
