// Stand-in for the host's axis-aligned bounding box: ext holds max x, y, z then min x, y, z.
package org.corebounce.lib3d2;

import org.corebounce.math.Vector3Df;

public class C3DBoundingBox {
	public final float[] ext = { -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE };

	public void add(float x, float y, float z) {
		float[] p = { x, y, z };
		for (int i = 0; i < 3; i++) {
			ext[i] = Math.max(ext[i], p[i]);
			ext[i + 3] = Math.min(ext[i + 3], p[i]);
		}
	}

	public void add(C3DBoundingBox bb) {
		if (bb == null || bb.isEmpty()) return;
		add(bb.ext[0], bb.ext[1], bb.ext[2]);
		add(bb.ext[3], bb.ext[4], bb.ext[5]);
	}

	public boolean isEmpty() {
		return ext[0] < ext[3];
	}

	public Vector3Df getCenter() {
		return new Vector3Df((ext[0] + ext[3]) / 2, (ext[1] + ext[4]) / 2, (ext[2] + ext[5]) / 2);
	}
}
