// Stand-in for the host's procedural runtime client: the shape tree reported by a derivation.
package com.esri.prt.clients.ce;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.collections.IntList;
import org.corebounce.math.Vector3Df;

public interface IShapeTree {
	DerivationContext getDerivationContext();

	interface IShapeTreeNode {
		IShapeTree getShapeTree();
		IShapeTreeNode getParent();
		List<IShapeTreeNode> getChildren();
		/** e.g. "Default$Lot()()": style, rule, parameters, ... */
		String getFullSignature();
		/** e.g. "0;1;" for the second child of the root. */
		String getTreeKey();
		IntList getTreeKeyInt();
		/** Scope attributes such as "scope.s", "scope.t", "scope.r", "pivot.o", ... */
		Vector3Df getAttrValueVector(String name);
		double getAttrValueDouble(String name);
	}

	/** A node; the one without parent becomes the derivation's shape tree root. */
	class Node implements IShapeTreeNode, IShapeTree {
		final DerivationContext dc;
		final Node parent;
		final String signature, treeKey;
		final List<IShapeTreeNode> children = new ArrayList<>();
		public final Map<String, Object> attrs = new HashMap<>();

		public Node(DerivationContext dc, Node parent, String fullSignature) {
			this.dc = dc;
			this.parent = parent;
			signature = fullSignature;
			if (parent == null) {
				treeKey = "0;";
				dc.root = this;
			} else {
				treeKey = parent.treeKey + parent.children.size() + ";";
				parent.children.add(this);
			}
		}

		/** Sets an attribute (Vector3Df or Number); returns this. */
		public Node attr(String name, Object value) {
			attrs.put(name, value);
			return this;
		}

		public DerivationContext getDerivationContext() { return dc; }
		public IShapeTree getShapeTree() { return this; }
		public IShapeTreeNode getParent() { return parent; }
		public List<IShapeTreeNode> getChildren() { return children; }
		public String getFullSignature() { return signature; }
		public String getTreeKey() { return treeKey; }

		public IntList getTreeKeyInt() {
			String[] k = treeKey.split(";");
			IntList r = new IntList(k.length);
			for (String s : k) r.add(Integer.parseInt(s));
			return r;
		}

		public Vector3Df getAttrValueVector(String name) { return attrs.get(name) instanceof Vector3Df v ? v : null; }
		public double getAttrValueDouble(String name) { return attrs.get(name) instanceof Number n ? n.doubleValue() : Double.NaN; }
	}
}
