// Stand-in for the host's CGA syntax tree: an attribute annotation such as @Handle, @Range or @Enum.
package com.esri.lang.cga.ast;

import com.esri.cgac.AbstractRuleFileInfo.CGAEntry;

public class Annotation {
	public enum Enum {
		HANDLE("@Handle"), RANGE("@Range"), ENUM("@Enum"), ORDER("@Order");

		public final String label;

		Enum(String label) { this.label = label; }
	}

	public final String label;
	final String[] names;
	final Object[] values;

	/**
	 * Parameter values (Double, Boolean or String) with their names; names may be null (all
	 * positional) or hold null for a positional parameter, e.g. @Enum(1,2,restricted=false).
	 */
	public Annotation(String label, String[] names, Object... values) {
		this.label = label;
		this.names = names == null ? new String[0] : names;
		this.values = values;
	}

	/** An annotation with one string parameter, e.g. @Handle("shape=Lot axis=y"). */
	public Annotation(String label, String param) { this(label, null, param); }

	public int getParamCount() { return values.length; }
	public String[] getParamNames() { return names; }

	public ITypedNode getParam(int i) {
		Object v = values[i];
		if (v instanceof Boolean b) return new BoolLiteral(b);
		return new ITypedNode() {
			public String evalStr() { return String.valueOf(v); }
			@Override public String toString() { return evalStr(); }
		};
	}

	Object get(String name, Object def) {
		for (int i = 0; i < names.length && i < values.length; i++)
			if (name.equals(names[i])) return values[i];
		return def;
	}

	public static double getOrder(CGAEntry attr) {
		Annotation a = attr.getAnnotation(Enum.ORDER.label);
		return a == null || a.values.length == 0 ? 0 : ((Number) a.values[0]).doubleValue();
	}

	/** @Range(min=, max=, stepsize=, restricted=); without min and max it is not valid. */
	public static class FloatRange {
		public double min = Double.NaN, max = Double.NaN, stepsize;
		public boolean restricted = true;

		public FloatRange() {}

		public FloatRange(Annotation a) {
			min = ((Number) a.get("min", Double.NaN)).doubleValue();
			max = ((Number) a.get("max", Double.NaN)).doubleValue();
			stepsize = ((Number) a.get("stepsize", 0.0)).doubleValue();
			restricted = (Boolean) a.get("restricted", true);
		}

		public boolean isValid() { return min <= max; }
		public boolean inRange(double v) { return v >= min && v <= max; }
		public double snap(double v) { return stepsize > 0 ? min + Math.round((v - min) / stepsize) * stepsize : v; }
		public double snapAndClamp(double v) { return Math.max(min, Math.min(max, snap(v))); }
	}

	/** @Enum(v1, v2, ..., restricted=): the positional parameters are the values. */
	public static class EnumRange {
		public enum Restricted { YES, NO }

		public final Object[] values;
		public final Restricted restricted;

		public EnumRange(Annotation a) {
			java.util.List<Object> v = new java.util.ArrayList<>();
			for (int i = 0; i < a.values.length; i++)
				if (i >= a.names.length || a.names[i] == null) v.add(a.values[i]);
			values = v.toArray();
			restricted = (Boolean) a.get("restricted", true) ? Restricted.YES : Restricted.NO;
		}

		public boolean inRange(double d) {
			for (Object o : values)
				if (o instanceof Number n && n.doubleValue() == d) return true;
			return false;
		}

		/** The numeric value closest to d (d itself when there is none). */
		public Object snap(double d) {
			Object best = d;
			double bd = Double.MAX_VALUE;
			for (Object o : values)
				if (o instanceof Number n && Math.abs(n.doubleValue() - d) < bd) {
					bd = Math.abs(n.doubleValue() - d);
					best = o;
				}
			return best;
		}
	}
}
