// Stand-in for the host's math library: 2D float vector.
package org.corebounce.math;

public class Vector2Df {
	public final float[] c = new float[2];

	public Vector2Df(float x, float y) { c[0] = x; c[1] = y; }

	public float x() { return c[0]; }
	public float y() { return c[1]; }
}
