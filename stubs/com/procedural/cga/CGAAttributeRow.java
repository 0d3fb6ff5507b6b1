// Stand-in for the host's CGA layer: an attribute row (inspector line) of a rule attribute.
package com.procedural.cga;

import com.esri.cgac.AbstractRuleFileInfo.CGAEntry;
import com.esri.lang.cga.CGABackendInfo;
import com.esri.lang.cga.ast.Annotation;
import com.esri.lang.cga.ast.CGACommon;
import com.esri.prt.clients.ce.IAttributesRow;
import com.esri.prt.clients.ce.IDerivable;
import com.procedural.cemodel.CEObjectAttributeMap;

import org.eclipse.swt.graphics.Color;

public class CGAAttributeRow implements IAttributesRow<IDerivable>, Comparable<CGAAttributeRow> {
	final CGAEntry entry;
	final CEObjectAttributeMap map;

	public CGAAttributeRow(CGAEntry entry, CEObjectAttributeMap map) {
		this.entry = entry;
		this.map = map;
	}

	public CGAEntry getAttribute() { return entry; }
	public String getName() { return entry.name; }
	public String getNameWithStyle() { return entry.style + CGACommon.STYLE_SEP + entry.name; }
	/** The key of the value in the attribute map, e.g. "/ce/rule/height". */
	public String getNameWithPrefix() { return "/ce/rule/" + entry.name; }
	public CGABackendInfo.Type getType() { return entry.type; }
	public AttributeWithUnit getAttributeWithUnit() { return entry.unit; }
	public void setForeground(Color c, int column) {}

	/** The shape's value from the model's attribute map, else the rule's default. */
	public Object getValue(IDerivable d) {
		Object v = map.get(d, getNameWithPrefix());
		return v != null ? v : entry.defaultValue;
	}

	public Annotation.FloatRange getAnnotationOrUnitOrUndefFloatRange() {
		Annotation a = entry.getAnnotation(Annotation.Enum.RANGE.label);
		return a != null ? new Annotation.FloatRange(a) : new Annotation.FloatRange();
	}

	public Annotation.EnumRange getEnumRange() {
		Annotation a = entry.getAnnotation(Annotation.Enum.ENUM.label);
		return a != null ? new Annotation.EnumRange(a) : null;
	}

	public int compareTo(CGAAttributeRow o) { return getNameWithPrefix().compareTo(o.getNameWithPrefix()); }
	@Override public String toString() { return getNameWithStyle(); }
}
