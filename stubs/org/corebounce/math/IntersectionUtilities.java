// Stand-in for the host's math library: line, ray, plane and segment intersections.
package org.corebounce.math;

public class IntersectionUtilities {
	public static class LineLine2DResult {
		public enum Type { INTERSECTING, NOT_INTERSECTING, PARALLEL, COINCIDENT }
		public Type type;
		/** Parameters along p1->p2 and p3->p4; point = p1 + ua (p2 - p1). */
		public float ua, ub;
		public final float[] point = new float[2];
	}

	/** Lines through p1, p2 and p3, p4 in the plane of coordinates 0 and y. */
	public static void lineLine2D(float[] p1, float[] p2, float[] p3, float[] p4, int y, LineLine2DResult res) {
		double dx1 = p2[0] - p1[0], dy1 = p2[y] - p1[y], dx2 = p4[0] - p3[0], dy2 = p4[y] - p3[y];
		double dx = p1[0] - p3[0], dy = p1[y] - p3[y];
		double den = dy2 * dx1 - dx2 * dy1, na = dx2 * dy - dy2 * dx, nb = dx1 * dy - dy1 * dx;
		if (den == 0) {
			res.type = na == 0 && nb == 0 ? LineLine2DResult.Type.COINCIDENT : LineLine2DResult.Type.PARALLEL;
			res.ua = res.ub = res.point[0] = res.point[1] = Float.NaN;
			return;
		}
		res.ua = (float) (na / den);
		res.ub = (float) (nb / den);
		res.type = res.ua >= 0 && res.ua <= 1 && res.ub >= 0 && res.ub <= 1 ? LineLine2DResult.Type.INTERSECTING
				: LineLine2DResult.Type.NOT_INTERSECTING;
		res.point[0] = (float) (p1[0] + na / den * dx1);
		res.point[1] = (float) (p1[y] + na / den * dy1);
	}

	public static class LineLine3DResult {
		public enum Type { NOT_PARALLEL, PARALLEL }
		public Type type;
		/** Closest points p0 = o0 + t0 d0 and p1 = o1 + t1 d1. */
		public final Vector3Df p0 = new Vector3Df(), p1 = new Vector3Df();
		public float t0, t1;
	}

	/** Closest points of the lines o0 + t0 d0 and o1 + t1 d1; parallel lines get t0 = 0. */
	public static void lineLine3D(Vector3Df o0, Vector3Df d0, Vector3Df o1, Vector3Df d1, LineLine3DResult res) {
		Vector3Df w = o0.sub(o1);
		double a = d0.dot(d0), b = d0.dot(d1), c = d1.dot(d1), d = d0.dot(w), e = d1.dot(w), den = a * c - b * b;
		if (den <= 1e-12 * a * c) {
			res.type = LineLine3DResult.Type.PARALLEL;
			res.t0 = 0;
			res.t1 = (float) (e / c);
		} else {
			res.type = LineLine3DResult.Type.NOT_PARALLEL;
			res.t0 = (float) ((b * e - c * d) / den);
			res.t1 = (float) ((a * e - b * d) / den);
		}
		at(o0, d0, res.t0, res.p0);
		at(o1, d1, res.t1, res.p1);
	}

	private static Vector3Df at(Vector3Df o, Vector3Df d, double t, Vector3Df r) {
		return r.set((float) (o.c[0] + t * d.c[0]), (float) (o.c[1] + t * d.c[1]), (float) (o.c[2] + t * d.c[2]));
	}

	public static class RayPlane3DResult {
		public enum Type { INTERSECTING, PARALLEL }
		public Type type;
		public final Vector3Df point = new Vector3Df();
	}

	/** Ray o + t d against the plane normal . x = dist. */
	public static void rayPlane(Vector3Df o, Vector3Df d, Vector3Df normal, float dist, RayPlane3DResult res) {
		double den = normal.dot(d);
		res.type = den == 0 ? RayPlane3DResult.Type.PARALLEL : RayPlane3DResult.Type.INTERSECTING;
		if (den != 0) at(o, d, (dist - normal.dot(o)) / den, res.point);
	}

	public static class SegmentSegment3DResult {
		public float distance;
	}

	/** Shortest distance between the segments a0-a1 and b0-b1; directions with a squared length below eps count as points. */
	public static void segmentSegment3D(Vector3Df a0, Vector3Df a1, Vector3Df b0, Vector3Df b1, SegmentSegment3DResult res, float eps) {
		Vector3Df d1 = a1.sub(a0), d2 = b1.sub(b0), r = a0.sub(b0);
		double a = d1.dot(d1), e = d2.dot(d2), f = d2.dot(r), s = 0, t = 0;
		if (a <= eps) t = e <= eps ? 0 : clamp01(f / e);
		else {
			double c = d1.dot(r);
			if (e <= eps) s = clamp01(-c / a);
			else {
				double b = d1.dot(d2), den = a * e - b * b;
				s = den > 0 ? clamp01((b * f - c * e) / den) : 0;
				t = (b * s + f) / e;
				if (t < 0) { t = 0; s = clamp01(-c / a); }
				else if (t > 1) { t = 1; s = clamp01((b - c) / a); }
			}
		}
		res.distance = at(a0, d1, s, new Vector3Df()).distance(at(b0, d2, t, new Vector3Df()));
	}

	private static double clamp01(double v) { return Math.max(0, Math.min(1, v)); }
}
