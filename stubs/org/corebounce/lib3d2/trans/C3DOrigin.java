// Stand-in for the host's scene origin: world coordinates minus the origin give render coordinates; relocation tells the registered objects.
package org.corebounce.lib3d2.trans;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.math.Vector3Df;

public class C3DOrigin {
	final List<IC3DRelocatable> relocatables = new ArrayList<>();
	final double[] origin = new double[3];

	public void addRelocatable(IC3DRelocatable r) { relocatables.add(r); }
	public void removeRelocatable(IC3DRelocatable r) { relocatables.remove(r); }

	public Vector3Df wc2render(Vector3Df wc) {
		return new Vector3Df((float) (wc.c[0] - origin[0]), (float) (wc.c[1] - origin[1]), (float) (wc.c[2] - origin[2]));
	}

	/** Moves the origin to (x, y, z) in world coordinates. */
	public void relocate(double x, double y, double z) {
		origin[0] = x;
		origin[1] = y;
		origin[2] = z;
		for (IC3DRelocatable r : new ArrayList<>(relocatables)) r.relocate(x, y, z);
	}
}
