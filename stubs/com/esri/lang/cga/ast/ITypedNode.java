// Stand-in for the host's CGA syntax tree: an expression node (here: a literal annotation parameter).
package com.esri.lang.cga.ast;

public interface ITypedNode {
	String evalStr();
}
