/*
 * Turns clusters of handle items into one MultiRow whose single MultiHandleType collects linear
 * handle bases, keyed by drawing context. For each cluster and each direction offered by its first
 * item, the extent of all item points is measured along that direction and across it in the plane
 * of the cluster normal. One or two cloned bases are placed at the edges of that extent, given
 * screen coordinates, and added to the global clusterer when one is supplied.
 */
package com.esri.handles;

import com.esri.handles.linear.LHBase;
import com.procedural.cga.CGAAttributeRow;

import java.util.List;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.Vector3Df;

public class MultiBuilder {

	
	public static MainHandleEffectUnit.Row buildMultiRowAndHandle(final C3DContext ctx, List<ClusterResult> entityClusters, final CGAAttributeRow row, Clusterer globalClusterer) {
		final MultiRow v = new MultiRow(row, ctx);
		final MultiRow.MultiHandleType h = v.new MultiHandleType();
		v.multiHandle = h;
		for (final ClusterResult cr : entityClusters) {
			Clusterable minC = cr.items.get(0);
			Clusterable maxC = minC;
			// The direction list is read once from the first item, but minC and maxC are
			// reassigned below and carry over into the next direction.
			for (final Vector3Df delta : maxC.multiDeltas()) {
				float min = Float.MAX_VALUE;
				float max = -Float.MAX_VALUE;
				if (cr.items.size() > 1) {
					if (cr.normal != null) {
						final float angle = delta.angle(cr.normal);
						// Directions within 0.1 rad of the cluster normal, either way, would make
						// the cross product with the normal below nearly zero, so multi-item
						// clusters skip them.
						if (angle < 0.1 || angle > (float) (Math.PI - 0.1)) {
							continue;
						}
					}
				}
				final Vector3Df base = maxC.points()[0];
				for (final Clusterable c : cr.items) {
					for (final Vector3Df v1 : c.points()) {
						float tmp = delta.dot(v1.sub(base));
						if (tmp < min) {
							min = tmp;
							minC = c;
						} 
						if (tmp > max) {
							max = tmp;
							maxC = c;
						}
					}
					// Lengths and counts grow once per item for each direction that passes the
					// normal check.
					v.totalHandleLengths += c.base.getBaseLength();
					v.numHandles++;
				}
				final float realDiff = max - min;
				float min2 = Float.MAX_VALUE;
				float max2 = -Float.MAX_VALUE;
				Vector3Df dirPerp = null;
				if (cr.normal != null) {
					dirPerp = delta.cross(cr.normal, null);
					for (final Clusterable c : cr.items) {
						float tmp = dirPerp.dot(c.points()[0].sub(minC.points()[0]));
						min2 = Math.min(min2, tmp);
						max2 = Math.max(max2, tmp);
					}
				} else {
					min2 = max2 = 0;
				}
				if (min2 == Float.MAX_VALUE) {
					//skip
					continue;
				}
				v.strict = minC.base.hs.hFactory.params.strict;
				
				final LHBase b1 = minC.base.clone();
				final LHBase b2 = minC.base.clone();
				b1.clusterResult = b2.clusterResult = new ClusterResult(cr);
				
				final LHBase[] all;
				// One base, marked as a column, when there is nothing to spread across: a single
				// item, no normal, or a perpendicular spread under 0.1; otherwise two bases sit at
				// min2 and max2.
				if (cr.items.size() == 1 || cr.normal == null || max2 - min2 < 0.1) {
					all = new LHBase[] {
						b1
					};
					b1.clusterResult.isColumn = true;
				} else {
					all = new LHBase[] {
						b1,
						b2
					};
				}
				for (final LHBase b : all) {
					// worldStart = minC's first point + dirPerp*(min2 or max2) + delta*min, and
					// worldEnd = worldStart + delta*realDiff; for example min -1 and max 3 give
					// realDiff 4, so the end lies four delta lengths past the start.
					b.worldStart = dirPerp == null ? new Vector3Df() :new Vector3Df(dirPerp);
					b.worldStart.mulEq(b == b1 ? min2 : max2);
					b.worldStart.add(minC.points()[0], b.worldStart);
					Vector3Df tmpV = new Vector3Df(delta);
					tmpV.mulEq(min);
					b.worldStart.add(tmpV, b.worldStart);
					b.delta.set(delta);
					b.worldEnd.set(b.delta);
					b.worldEnd.mulEq(realDiff);
					b.worldStart.add(b.worldEnd, b.worldEnd);
					b.screenStart = ctx.mapToViewportLegacy(b.worldStart);
					b.screenEnd = ctx.mapToViewportLegacy(b.worldEnd);
					
					if (globalClusterer != null) {
						globalClusterer.add(b.createClusterable());
					}

					h.multiBase.put(ctx, b);
				}
			}
		}
		return v;
	}


}
