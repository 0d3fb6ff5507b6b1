// Stand-in for the host's CGA layer: how an attribute's value is shown with its unit.
package com.procedural.cga;

import java.text.DecimalFormat;

public class AttributeWithUnit {
	final String unit, pattern;
	final double displayFactor;

	public AttributeWithUnit(String unit, double displayFactor, String pattern) {
		this.unit = unit;
		this.displayFactor = displayFactor;
		this.pattern = pattern;
	}

	public DecimalFormat getDecimalFormat() { return new DecimalFormat(pattern); }
	public double getDisplayFactor() { return displayFactor; }
	public String getUnit() { return unit; }
}
