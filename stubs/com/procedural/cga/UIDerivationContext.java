// Stand-in for the host's CGA layer: the derivation of a shape shown in the viewports.
package com.procedural.cga;

import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IDerivable;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.math.Vector3Df;

public class UIDerivationContext extends DerivationContext {
	public UIDerivationContext(IDerivable derivable) { super(derivable); }
	public C3DBoundingBox getBoundingBox() { return getDerivable().getBoundingBox(); }
	public boolean intersectsRay(Vector3Df origin, Vector3Df dir) { return false; }
}
