// Stand-in for the host's shape library: a plane normal·x + d = 0.
package com.procedural.ceshape;

import org.corebounce.math.GeometryUtilities;
import org.corebounce.math.Vector3Df;

public class Planef {
	public final Vector3Df normal;
	public final float d;

	/** The plane normal·x = dist (as LODPlaneCluster builds it from distances along the normal). */
	public Planef(Vector3Df normal, float dist) {
		this.normal = normal;
		this.d = -dist;
	}

	/** The plane through p. */
	public Planef(Vector3Df normal, Vector3Df p) { this(normal, normal.dot(p)); }

	/** True when p lies more than tolerance in front of the plane (on the normal's side). */
	public boolean isInFront(Vector3Df p, float tolerance) { return (normal.dot(p) + d) / normal.length() > tolerance; }

	public Vector3Df project(Vector3Df p) { return GeometryUtilities.closestPointOnPlane(normal, -d, p); }

	public Vector3Df getPtOnPlane() { return new Vector3Df(normal).mulEq(-d / normal.lengthSquared()); }
	@Override public String toString() { return "Planef(" + normal + ", " + d + ")"; }
}
