/*
 * Item for Clusterer tied to an LHBase: it exposes points, per-direction deltas, scope and global
 * normals, and adds guide blockers along a ray.
 */
package com.esri.handles;

import com.esri.handles.linear.LHBase;

import java.util.List;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.Vector3Df;

public abstract class Clusterable {
	public Clusterable(LHBase base) {
		this.base = base;
	}
	public LHBase base;

	abstract public Vector3Df[] points();
	abstract public Vector3Df[] multiDeltas();
	abstract public Vector3Df[] scopeNormals();
	abstract public Vector3Df[] globalNormals();

	abstract public void addBlockersTo(C3DContext ogl, Vector3Df origin, Vector3Df dir, List<GuideBlocker> blockers);
}
