// Stand-in for the host's CGA layer: the derivation of a shape shown in the viewports.
package com.procedural.cga;

import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IRenderableDerivationContext;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.math.Vector3Df;

public class UIDerivationContext extends DerivationContext implements IRenderableDerivationContext {
	static long lastRHandle;
	/** The handle of the derived geometry in the host's renderer. */
	final long rHandle = ++lastRHandle;

	public UIDerivationContext(IDerivable derivable) { super(derivable); }
	public C3DBoundingBox getBoundingBox() { return getDerivable().getBoundingBox(); }
	public long getRHandle() { return rHandle; }

	/** Whether the ray from origin along dir hits the derived geometry, whose extent is its bounding box. */
	public boolean intersectsRay(Vector3Df origin, Vector3Df dir) {
		float[] e = getBoundingBox().ext;
		float near = 0, far = Float.MAX_VALUE;
		for (int i = 0; i < 3; i++) {
			float t1 = (e[i + 3] - origin.c[i]) / dir.c[i], t2 = (e[i] - origin.c[i]) / dir.c[i];
			near = Math.max(near, Math.min(t1, t2));
			far = Math.min(far, Math.max(t1, t2));
		}
		return near <= far;
	}
}
