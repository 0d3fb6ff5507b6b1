// Stand-in for the host's math library: 3D float vector.
package org.corebounce.math;

import java.util.Arrays;

public class Vector3Df {
	public static final Vector3Df ZERO = new Vector3Df(), X = new Vector3Df(1, 0, 0), Y = new Vector3Df(0, 1, 0), _X = new Vector3Df(1, 0, 0), _Y = new Vector3Df(0, 1, 0);
	public final float[] c = new float[3];

	public Vector3Df() {}
	public Vector3Df(float x, float y, float z) { set(x, y, z); }
	public Vector3Df(double x, double y, double z) { set((float) x, (float) y, (float) z); }
	public Vector3Df(float[] v) { set(v[0], v[1], v[2]); }
	public Vector3Df(Vector3Df v) { set(v); }

	public float x() { return c[0]; }
	public float y() { return c[1]; }
	public float z() { return c[2]; }
	public Vector3Df set(float x, float y, float z) { c[0] = x; c[1] = y; c[2] = z; return this; }
	public Vector3Df set(Vector3Df v) { return set(v.c[0], v.c[1], v.c[2]); }

	private static Vector3Df out(Vector3Df r) { return r == null ? new Vector3Df() : r; }
	public Vector3Df add(Vector3Df v) { return add(v, null); }
	public Vector3Df add(Vector3Df v, Vector3Df r) { return out(r).set(c[0] + v.c[0], c[1] + v.c[1], c[2] + v.c[2]); }
	public Vector3Df sub(Vector3Df v) { return sub(v, null); }
	public Vector3Df sub(Vector3Df v, Vector3Df r) { return out(r).set(c[0] - v.c[0], c[1] - v.c[1], c[2] - v.c[2]); }
	public Vector3Df cross(Vector3Df v) { return cross(v, null); }
	public Vector3Df cross(Vector3Df v, Vector3Df r) {
		return out(r).set(c[1] * v.c[2] - c[2] * v.c[1], c[2] * v.c[0] - c[0] * v.c[2], c[0] * v.c[1] - c[1] * v.c[0]);
	}
	public Vector3Df negate(Vector3Df r) { return out(r).set(-c[0], -c[1], -c[2]); }
	public Vector3Df mulEq(float f) { return set(c[0] * f, c[1] * f, c[2] * f); }
	public Vector3Df normalize() { return mulEq(1 / length()); }
	/** Turns by 90 degrees in the plane of axes a and b (1-based), from a towards b. */
	public Vector3Df rot2DOrth(int a, int b) {
		float t = c[a - 1];
		c[a - 1] = -c[b - 1];
		c[b - 1] = t;
		return this;
	}

	public float dot(Vector3Df v) { return c[0] * v.c[0] + c[1] * v.c[1] + c[2] * v.c[2]; }
	public float lengthSquared() { return dot(this); }
	public float length() { return (float) Math.sqrt(lengthSquared()); }
	public float distanceSquared(Vector3Df v) { return sub(v).lengthSquared(); }
	public float distance(Vector3Df v) { return (float) Math.sqrt(distanceSquared(v)); }
	public float angle(Vector3Df v) { return acos(dot(v) / Math.sqrt((double) lengthSquared() * v.lengthSquared())); }
	/** Angle between the projections onto the plane of x and the axis with index y. */
	public float angle2d(Vector3Df v, int y) {
		double d = c[0] * v.c[0] + c[y] * v.c[y];
		return acos(d / Math.sqrt(((double) c[0] * c[0] + c[y] * c[y]) * (v.c[0] * v.c[0] + v.c[y] * v.c[y])));
	}
	private static float acos(double cos) { return (float) Math.acos(Math.max(-1, Math.min(1, cos))); }
	public boolean isNaNorInf() {
		for (float f : c) if (!Float.isFinite(f)) return true;
		return false;
	}

	@Override public boolean equals(Object o) { return o instanceof Vector3Df v && Arrays.equals(c, v.c); }
	@Override public int hashCode() { return Arrays.hashCode(c); }
	@Override public String toString() { return Arrays.toString(c); }
}
