// Stand-in for the host's CGA syntax tree: a boolean literal.
package com.esri.lang.cga.ast;

public class BoolLiteral implements ITypedNode {
	public final boolean value;

	public BoolLiteral(boolean value) { this.value = value; }
	public String evalStr() { return Boolean.toString(value); }
}
