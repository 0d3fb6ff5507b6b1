// Stand-in for the host's procedural runtime client: one derivation of a shape, with its shape tree.
package com.esri.prt.clients.ce;

public class DerivationContext {
	final IDerivable derivable;
	IShapeTree.IShapeTreeNode root;
	public boolean disposed;

	public DerivationContext(IDerivable derivable) { this.derivable = derivable; }
	public IDerivable getDerivable() { return derivable; }
	public IShapeTree.IShapeTreeNode getShapeTreeRoot() { return root; }
	public boolean isDisposed() { return disposed; }
}
