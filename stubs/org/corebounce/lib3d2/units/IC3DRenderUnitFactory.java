// Stand-in for the host's factory interface that inserts render units for a model's origin.
package org.corebounce.lib3d2.units;

import org.corebounce.lib3d2.trans.IC3DOriginProvider;

public interface IC3DRenderUnitFactory {
	void insertRenderUnit(C3DRenderCore host, IC3DOriginProvider origin);
}
