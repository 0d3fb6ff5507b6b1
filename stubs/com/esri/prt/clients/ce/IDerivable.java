// Stand-in for the host's procedural runtime client: a shape that a rule is applied to.
package com.esri.prt.clients.ce;

import org.corebounce.lib3d2.C3DBoundingBox;

public interface IDerivable extends IAttributeSourceProvider<IDerivable> {
	/** Where a derivable comes from; its container is e.g. a layer. */
	interface Source {
		Object getContainer();
	}

	DerivationContext getDerivationContext();
	Object getRuleBase();
	C3DBoundingBox getBoundingBox();
	Source getDerivableSource();
}
