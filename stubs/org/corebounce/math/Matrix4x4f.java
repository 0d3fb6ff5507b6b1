// Stand-in for the host's math library: 4x4 float matrix.
package org.corebounce.math;

public class Matrix4x4f {
	private final float[] columnFirst = new float[16];

	public Matrix4x4f(Matrix4x4 m) {
		double[] d = m.toArrayColumnFirst(null);
		for (int i = 0; i < 16; i++) columnFirst[i] = (float) d[i];
	}

	public float[] toArrayColumnFirst(float[] r) {
		if (r == null) r = new float[16];
		System.arraycopy(columnFirst, 0, r, 0, 16);
		return r;
	}
}
