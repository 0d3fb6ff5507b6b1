// Stand-in for the host's CGA compiler: what a compiled rule file declares (its attributes).
package com.esri.cgac;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.lang.cga.ast.Annotation;
import com.procedural.cga.AttributeWithUnit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractRuleFileInfo {
	/** A rule attribute: name, style, type, default value, annotations. */
	public static class CGAEntry {
		public final String name;
		public String style = "Default";
		public final CGABackendInfo.Type type;
		public Object defaultValue;
		public final List<Annotation> annotations;
		public AttributeWithUnit unit;

		public CGAEntry(String name, CGABackendInfo.Type type, Object defaultValue, Annotation... annotations) {
			this.name = name;
			this.type = type;
			this.defaultValue = defaultValue;
			this.annotations = new ArrayList<>(Arrays.asList(annotations));
		}

		public String getStyle() { return style; }

		public Annotation getAnnotation(String label) {
			for (Annotation a : annotations)
				if (a.label.equals(label)) return a;
			return null;
		}
	}

	public final List<CGAEntry> entries;

	protected AbstractRuleFileInfo(CGAEntry... entries) { this.entries = new ArrayList<>(Arrays.asList(entries)); }
}
