// Stand-in for the host's math library: scalar helpers.
package org.corebounce.math;

public class MathUtilities {
	public static float clamp(float min, float max, float v) { return v < min ? min : v > max ? max : v; }
	public static int clamp(int min, int max, int v) { return v < min ? min : v > max ? max : v; }
}
