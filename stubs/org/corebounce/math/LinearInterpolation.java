// Stand-in for the host's math library: linear interpolation.
package org.corebounce.math;

public class LinearInterpolation {
	public static float interpolate(float a, float b, float t) { return a + (b - a) * t; }

	/** Writes a + (b - a) * t into result (a new vector when null) and returns it. */
	public static Vector3Df interpolate(Vector3Df a, Vector3Df b, float t, Vector3Df result) {
		if (result == null) result = new Vector3Df();
		for (int i = 0; i < 3; i++) result.c[i] = interpolate(a.c[i], b.c[i], t);
		return result;
	}
}
