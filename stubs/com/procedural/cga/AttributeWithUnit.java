// Stand-in for the host's CGA layer: how an attribute's value is shown with its unit.
package com.procedural.cga;

import java.text.DecimalFormat;

public interface AttributeWithUnit {
	DecimalFormat getDecimalFormat();
	double getDisplayFactor();
	String getUnit();
}
