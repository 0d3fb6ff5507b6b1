// Stand-in for the host's selection helpers (JFace selections).
package org.corebounce.ui;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

public class SelectionUtilities {
	public static Object leadElement(ISelection s) {
		return s instanceof IStructuredSelection ss ? ss.getFirstElement() : null;
	}

	public static Set<Object> elements(ISelection s) {
		Set<Object> r = new LinkedHashSet<>();
		if (s instanceof IStructuredSelection ss) r.addAll(ss.toList());
		return r;
	}
}
