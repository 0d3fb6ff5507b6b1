// Stand-in for the host's CGA compiler: shared constants.
package com.esri.lang.cga.ast;

public class CGACommon {
	/** Separates a style from an attribute name, as in "Default$height". */
	public static final String STYLE_SEP = "$";
}
