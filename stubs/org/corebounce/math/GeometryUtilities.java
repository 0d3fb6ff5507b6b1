// Stand-in for the host's math library: closest points and projections.
package org.corebounce.math;

public class GeometryUtilities {
	public static class Projection2DResult {
		public float x, y, distance;
		protected boolean inside;

		/** When false after projecting, the point was clamped to the nearer segment end. */
		public boolean isInside() { return inside; }
	}

	public static class Projection3DResult extends Projection2DResult {
		public float z;
	}

	/** Projects p onto the segment a-b; beyond the ends by more than tolerance (in segment lengths), it is clamped unless res.isInside() says otherwise. */
	public static void projectOnto3D(Vector3Df p, Vector3Df a, Vector3Df b, float tolerance, Projection3DResult res) {
		Vector3Df ab = b.sub(a);
		float t = p.sub(a).dot(ab) / ab.lengthSquared();
		res.inside = t >= -tolerance && t <= 1 + tolerance;
		if (!res.isInside()) t = t < 0 ? 0 : 1;
		Vector3Df q = LinearInterpolation.interpolate(a, b, t, null);
		res.x = q.c[0];
		res.y = q.c[1];
		res.z = q.c[2];
		res.distance = q.distance(p);
	}

	public static Vector3Df closestPointOnLine(Vector3Df point, Vector3Df dir, Vector3Df p) {
		return LinearInterpolation.interpolate(point, point.add(dir), p.sub(point).dot(dir) / dir.lengthSquared(), null);
	}

	/** Closest point to p on the plane normal . x = dist. */
	public static Vector3Df closestPointOnPlane(Vector3Df normal, float dist, Vector3Df p) {
		Vector3Df r = new Vector3Df(normal);
		r.mulEq((dist - normal.dot(p)) / normal.lengthSquared());
		return r.add(p, r);
	}
}
