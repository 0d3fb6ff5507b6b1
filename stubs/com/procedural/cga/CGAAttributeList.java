// Stand-in for the host's CGA layer: the attribute rows of a shape.
package com.procedural.cga;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CGAAttributeList<T> extends ArrayList<CGAAttributeRow> {
	private static final long serialVersionUID = 1L;

	public List<CGAAttributeRow> getFromModel() { return this; }

	/** The style-qualified names ("style$name") of the rows declared in that style. */
	public Set<String> getAttrsForStyle(String style) {
		Set<String> r = new HashSet<>();
		for (CGAAttributeRow row : this)
			if (row.getAttribute() != null && style.equals(row.getAttribute().getStyle())) r.add(row.getNameWithStyle());
		return r;
	}
}
