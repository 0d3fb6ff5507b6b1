/*
 * Groups clusterables by orientation under one of three criteria fixed at construction. add queues
 * items in remaining; cluster drains remaining greedily by taking the first item as seed, building
 * candidate groups around it, keeping the largest and removing its members, until nothing is left;
 * results come back largest first. Under GLOBAL_SCOPE each item is split into one wrapper per
 * global normal and the wrappers are unwrapped again in the results. Since cluster empties
 * remaining, a second call without new add calls returns an empty list.
 */
package com.esri.handles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.GeometryUtilities;
import org.corebounce.math.Vector3Df;

public class Clusterer {
	enum OrientationCriteria {ATTR_SCOPE,ATTR_SCREEN,GLOBAL_SCOPE};

	List<Clusterable> remaining = new ArrayList<Clusterable>();

	final OrientationCriteria oc;

	/**
	 * Angles are compared against Math.PI, so this is 0.1 radians: parallel or antiparallel
	 * directions within it count as one orientation; clusterScope also uses tol/100 = 0.001 as a
	 * squared distance.
	 */
	private final float tol = 0.1f;

	public Clusterer(OrientationCriteria oc) {
		this.oc = oc;
	}

	public void add(Clusterable clusterable) {
		if (oc == OrientationCriteria.GLOBAL_SCOPE) {
			// One wrapper per global normal, so an item with three normals can join three clusters
			// and appear in several results.
			for (int i=0;i<clusterable.globalNormals().length;i++) {
				remaining.add(new GlobalClusterable(i, clusterable));
			}
		} else
			remaining.add(clusterable);
	}

	public List<LODPlaneCluster> globalClusterToLODPlanes() {
		final List<LODPlaneCluster> res = new ArrayList<LODPlaneCluster>();
		for (ClusterResult cr : cluster()) {
			res.add(new LODPlaneCluster(cr));
		}
		return res;
	}
	/**
	 * Any criterion other than the two screen and scope ones falls through to global clustering.
	 */
	public List<ClusterResult> cluster() {
		if (oc == OrientationCriteria.ATTR_SCREEN) {
			return clusterScreen();
		}
		if (oc == OrientationCriteria.ATTR_SCOPE) {
			return clusterScope();
		}
		return clusterGlobal();
	}

	/**
	 * For each delta direction i of the seed, collects remaining items whose i-th delta is
	 * parallel or antiparallel within tol and whose first point lies within squared distance 0.1
	 * of the seed's line. Other items need at least as many deltas as the seed.
	 */
	private List<ClusterResult> clusterScreen() {
		List<ClusterResult> res = new ArrayList<ClusterResult>();
		while (!remaining.isEmpty()) {
			Clusterable cl1 = this.remaining.remove(0);

			ClusterResult[] clrarr = new ClusterResult[cl1.multiDeltas().length];
			for (int i=0;i<cl1.multiDeltas().length;i++) {
				ClusterResult clr = clrarr[i] = new ClusterResult();
				clr.items.add(cl1);
				Vector3Df nor = new Vector3Df(cl1.multiDeltas()[i]);
				nor.normalize();
				// find similar
				for (Clusterable cl : this.remaining) {
					final float angle = cl.multiDeltas()[i].angle(nor);
					if (angle > tol && (angle < (float) Math.PI - tol)) {
						// not same orientation
						continue;
					}
					final Vector3Df closest = GeometryUtilities.closestPointOnLine(cl1.points()[0], nor, cl.points()[0]);
					if (cl.points()[0].distanceSquared(closest) > 0.1) {
						// not on line
						continue;
					}
					clr.items.add(cl);

				}
			}
			// Every seed here needs at least one delta, since clrarr[0] is read; each group
			// already holds the seed, and removeAll takes out the other members.
			Arrays.sort(clrarr);
			res.add(clrarr[0]);
			remaining.removeAll(clrarr[0].items);
		}
		Collections.sort(res);
		return res;
	}

	/**
	 * For each scope normal of the seed, builds the plane through the seed's first point with that
	 * normal (dist = point·normal) and gathers remaining items whose normals match and whose first
	 * point is within squared distance 0.001 of the plane.
	 */
	private List<ClusterResult> clusterScope() {
		List<ClusterResult> res = new ArrayList<ClusterResult>();
		while (!remaining.isEmpty()) {
			Clusterable cl1 = this.remaining.remove(0);

			ClusterResult[] clrarr = new ClusterResult[cl1.scopeNormals().length];
			for (int i=0;i<cl1.scopeNormals().length;i++) {
				Vector3Df nor = cl1.scopeNormals()[i];
				float dist = cl1.points()[0].dot(nor);
				ClusterResult clr = clrarr[i] = new ClusterResult(nor);
				// find similar
				candidates:
				for (Clusterable cl : this.remaining) {
					for (int j=0;j<cl.scopeNormals().length;j++) {
						// Runs over the candidate's normal count but indexes the seed's normals,
						// so a candidate needs no more normals than the seed; the labeled continue
						// rejects it at the first mismatch.
						final float angle = cl1.scopeNormals()[j].angle(cl.scopeNormals()[j]);
						if (angle > tol && (angle < (float) Math.PI - tol)) {
							// not same orientation
							continue candidates;
						}
					}

					final Vector3Df closest = GeometryUtilities.closestPointOnPlane(nor, dist, cl.points()[0]);
					if (closest.distanceSquared(cl.points()[0]) > tol/100) {
						// not on plane
						continue;
					}
					clr.items.add(cl);

				}
			}
			Arrays.sort(clrarr);
			// The seed joins only the winning group, after sorting; it would add one to every
			// group, so the choice is the same.
			clrarr[0].items.add(cl1);
			res.add(clrarr[0]);
			remaining.removeAll(clrarr[0].items);
		}
		Collections.sort(res);
		return res;
	}

	private List<ClusterResult> clusterGlobal() {
		final List<ClusterResult> res = new ArrayList<ClusterResult>();
		while (!remaining.isEmpty()) {
			// Each seed is compared only with wrappers that are still queued, so earlier clusters
			// never regain members.
			Clusterable cl1 = this.remaining.remove(0);
			assert(cl1 instanceof GlobalClusterable);
			assert(cl1.globalNormals().length == 1);

			final Vector3Df nor = cl1.globalNormals()[0];
			ClusterResult clr = new ClusterResult(nor);
			// find similar
			for (Clusterable cl : this.remaining) {
				assert(cl instanceof GlobalClusterable);
				final float angle = cl.globalNormals()[0].angle(nor);
				if (angle > tol && (angle < (float) Math.PI - tol)) {
					// not same orientation
					continue;
				}
				clr.items.add(cl);

			}
			// The seed was removed at the top of the loop, so it is appended only after removeAll.
			this.remaining.removeAll(clr.items);
			clr.items.add(cl1);

			final ClusterResult clr1 = new ClusterResult(nor);
			// Unwraps to the original clusterables, under the seed's normal.
			for (Clusterable cx : clr.items)
				clr1.items.add(((GlobalClusterable)cx).cl);
			res.add(clr1);
		}
		Collections.sort(res);
		return res;
	}

	/**
	 * Delegates everything to the wrapped item except globalNormals, which returns only the chosen
	 * normal, so clusterGlobal can read index 0.
	 */
	private static class GlobalClusterable extends Clusterable {
		Vector3Df[] normals = new Vector3Df[1];
		Clusterable cl;
		public GlobalClusterable(int normalIndex, Clusterable cl) {
			super(cl.base);
			normals[0] = cl.globalNormals()[normalIndex];
			this.cl = cl;
		}
		@Override
		public Vector3Df[] points() {
			return cl.points();
		}
		@Override
		public Vector3Df[] multiDeltas() {
			return cl.multiDeltas();
		}
		@Override
		public void addBlockersTo(C3DContext ogl, Vector3Df origin, Vector3Df dir, List<GuideBlocker> blockers) {
			cl.addBlockersTo(ogl, origin, dir, blockers);
		}

		@Override
		public Vector3Df[] scopeNormals() {
			return cl.scopeNormals();
		}
		@Override
		public Vector3Df[] globalNormals() {
			return normals;
		}
	}
}
