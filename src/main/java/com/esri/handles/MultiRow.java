/*
 * Row for a multi-handle: MultiBuilder fills its MultiHandleType with linear bases per context,
 * and expandToScopes turns one chosen candidate into candidates for every base lined up with it.
 * projectOnto sweeps the start and end events of blockers gathered from a cluster's items to find
 * which candidates are frontmost. expandMulti then places each of them on a shared guide line,
 * computing offset points, optional arm waypoints and screen positions. Guides built here are
 * registered on the candidate's ProjPlane so later candidates see the occupied space.
 */
package com.esri.handles;

import com.esri.handles.linear.GuideCandidate;
import com.esri.handles.linear.LHBase;
import com.esri.handles.linear.LHCandidate;
import com.esri.handles.linear.LHScope;
import com.esri.handles.linear.LinearHandleType;
import com.esri.lang.cga.CGABackendInfo;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IShapeTree;
import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;
import com.procedural.cga.CGAAttributeRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.media.opengl.GL4;

import org.corebounce.collections.MultiMap;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.Matrix4x4;
import org.corebounce.math.Vector3Df;

public class MultiRow extends MainHandleEffectUnit.Row {

	/**
	 * Assigned by MultiBuilder right after construction; getHandles returns it alone, so it must
	 * be set before the row is queried.
	 */
	public MultiHandleType multiHandle;
	
	public MultiRow(CGAAttributeRow row, C3DContext ctx) {
		super(row, ctx);
	}


	/**
	 * Two MultiRows over the same attribute row give the same damping key.
	 */
	@Override
	public Object getDampingKey() {
		return row;
	}

	@Override
	public Set<AHandleType> getHandles(STNTool t) {
		return Collections.singleton((AHandleType) multiHandle);
	}
	
	/**
	 * Only when inside and not strict, an InsideRow wrapping this row goes to the front of the
	 * list, ahead of existing fallbacks.
	 */
	@Override
	public void addFallback(List<MainHandleEffectUnit.Row> rows, boolean inside) {
		if (inside && !strict)
			rows.add(0, new MainHandleEffectUnit.InsideRow(this));
	}

	@Override
	public List<Candidate> expandToScopes(Candidate can, Distance dist) {
		// A guide candidate already carries its blockers and guide; they are marked occupied again
		// and the offset start comes from projecting the base start onto that guide.
		if (can instanceof GuideCandidate) {
			GuideCandidate gc = (GuideCandidate)can;
			List<GuideBlocker> projected = gc.projected;
			Guide guide = gc.guide;
			Vector3Df offStart = guide.project3D(gc.base.worldStart);
			for (final GuideBlocker p : gc.projected) {
				guide.markOccupiedStartEnd(p);
			}
			return expandMulti(ctx, gc, projected, guide, offStart);
		}
		LHCandidate c = (LHCandidate)can;
		final LHBase b = c.base;
		
		// Otherwise blockers are gathered afresh along the base, a new guide is built between the
		// candidate's offset points, marked, filled from dist with 15 as the last argument, and
		// added to the candidate's plane.
		List<GuideBlocker> projected = projectOnto(ctx, b.clusterResult, b.worldStart, b.delta, Collections.<GuideBlocker>emptyList(), c.plane, null);
		Guide guide = new Guide(ctx, c.worldOffStart, c.worldOffEnd, c.base.delta, c.plane, c.transparency);
		for (final GuideBlocker p : projected) {
			guide.markOccupiedStartEnd(p);
		}
		guide.fillFromDist2(ctx, dist, 15);
		if (c.plane != null)
			c.plane.addGuide(guide);
		return expandMulti(ctx, c, projected, guide, c.worldOffStart);
	}
	
	/**
	 * Each blocker's candidate is moved onto the line through offStart along the base delta,
	 * keeping its own base length, then given arm waypoints from the guide and screen positions;
	 * the result keeps blocker order.
	 */
	public static List<Candidate> expandMulti(C3DContext ctx, LHCandidate c, List<GuideBlocker> projected, Guide guide, Vector3Df offStart) {
		final Vector3Df delta = new Vector3Df(c.base.delta);
		
		List<Candidate> result = new ArrayList<Candidate>();
		for (final GuideBlocker bl : projected) {
			final LHCandidate can = bl.can;
			if (guide != null) {
				can.plane = guide.plane;
			}
			can.worldOffStart = new Vector3Df(delta);
			// Projects the base start onto that line as offStart + delta * dot(delta, start -
			// offStart); with delta (1,0,0), offStart (0,0,0) and start (2,5,0) this gives
			// (2,0,0).
			can.worldOffStart.mulEq(delta.dot(can.base.worldStart.sub(offStart)));
			can.worldOffStart.add(offStart, can.worldOffStart);
			can.worldOffEnd = can.worldOffStart.add(can.base.worldEnd.sub(can.base.worldStart));
			can.armWaypointStart = guide.project3DWaypoint(can.worldOffEnd, can.base.worldStart);
			can.armWaypointEnd = can.armWaypointStart == null ? null : can.armWaypointStart.add(can.base.worldEnd.sub(can.base.worldStart));

			if (can.armWaypointStart != null) {
				// A waypoint within 0.01 (squared distance 1e-4) of either end of the arm it would
				// bend adds nothing and is dropped.
				if (can.armWaypointStart.distanceSquared(can.base.worldStart) < 1e-4f || can.armWaypointStart.distanceSquared(can.worldOffEnd) < 1e-4f) {
					can.armWaypointStart = null;
				}
			}
			if (can.armWaypointEnd != null) {
				if (can.armWaypointEnd.distanceSquared(can.base.worldEnd) < 1e-4f || can.armWaypointEnd.distanceSquared(can.worldOffStart) < 1e-4f) {
					can.armWaypointEnd = null;
				}
			}
			
			can.screenOffEnd = ctx.mapToViewportLegacy(can.worldOffEnd);
			can.screenOffStart = ctx.mapToViewportLegacy(can.worldOffStart);
			
			if (can.plane != null) {
				can.plane.markAllGuides(ctx, can.screenOffStart, can.screenOffEnd);
			}
			can.transparency = c.transparency;
			can.base.screenStart = ctx.mapToViewportLegacy(can.base.worldStart);
			can.base.screenEnd = ctx.mapToViewportLegacy(can.base.worldEnd);
			result.add(can);
		}
		return result;
	}
	
	/**
	 * Orders blockers by ascending depth, so in the sorted open list index 0 holds the smallest
	 * depth.
	 */
	private static final Comparator<GuideBlocker> depthComparator = new Comparator<GuideBlocker>() {

		@Override
		public int compare(GuideBlocker o1, GuideBlocker o2) {
			return Float.compare(o1.depth, o2.depth);
		}};
	
	/**
	 * Runs a sweep over the start and end events of blockers along the handle. It returns blockers
	 * that were frontmost when their end arrived, excluding those passed in guideBlockers. No events yields an
	 * immutable empty list. If hiddenHits is given, hiddenHits[0] receives the number of hidden
	 * starts.
	 */
	public static List<GuideBlocker> projectOnto(C3DContext ctx, ClusterResult cr, Vector3Df worldStart, Vector3Df delta, List<GuideBlocker> guideBlockers, ProjPlane exclude, int[] hiddenHits) {
	
		// The caller's guide blockers join the sweep so they can hide or end others, and are
		// filtered out before returning.
		List<GuideBlocker> result = new ArrayList<GuideBlocker>(guideBlockers);
		for (final Clusterable c : cr.items) {
			c.addBlockersTo(ctx, worldStart, delta, result);
		}
		if (result.isEmpty())
			return Collections.emptyList();
		
		// GuideBlocker's natural ordering sets the event order of the sweep.
		Collections.sort(result);

		List<GuideBlocker> accepted = new ArrayList<GuideBlocker>();
		
		// open holds started, unfinished blockers sorted by depth; markHack holds the starts that
		// were frontmost when they began.
		List<GuideBlocker> open = new ArrayList<GuideBlocker>();
		
		List<GuideBlocker> markHack = new ArrayList<GuideBlocker>();
		
		int hidden = 0;
		
		// The label lets an end event stop after removing the first open entry for its candidate.
		GO: for (final GuideBlocker b : result) {
			if (b.isStart) {
				final int index = Collections.binarySearch(open, b, depthComparator);
				if (markHack.isEmpty()) {
					markHack.add(b);
				} else if (b.depth < open.get(0).depth) {
					if (b.depth == -Float.MAX_VALUE) {
						for (final GuideBlocker mh : markHack) {
							if (mh.depth != -Float.MAX_VALUE) {
								hidden ++;
							}
						}
					}
					markHack.clear();
					markHack.add(b);
				} else if (open.get(0).depth == -Float.MAX_VALUE && b.depth != -Float.MAX_VALUE) {
					hidden ++;
				}
				// binarySearch returns -(insertion point) - 1 when no equal depth exists, so both
				// cases insert while keeping open sorted.
				open.add(index < 0 ? -(index + 1) : index, b);
			} else {
				// An end accepts every front entry with the same candidate unless that candidate
				// is null, and drops it from markHack either way.
				final Iterator<GuideBlocker> ite = markHack.iterator();
				while (ite.hasNext()) {
					final GuideBlocker front = ite.next();
					if (front.can == b.can) {
						if (b.can != null) {
							accepted.add(front);
						}
						ite.remove();
					}
				}
				for (final Iterator<GuideBlocker> ite2 = open.iterator(); ite2.hasNext(); ) {
					final GuideBlocker openEntry = ite2.next();
					if (openEntry.can == b.can) {
						ite2.remove();
						continue GO;
					}
				}
			}
		}
		if (hiddenHits != null) {
			hiddenHits[0] = hidden;
		}
		// Blockers passed in guideBlockers only seed the sweep and are never returned.
		accepted.removeAll(guideBlockers);
		return accepted;
	}
	
	@Override
	public String toString() {
		return "Multi row>> " + row;
	}


	/**
	 * Inner class created through an existing MultiRow (v.new MultiHandleType()), so isValueValid
	 * reads that row's attribute type.
	 */
	class MultiHandleType extends AHandleType {
		/**
		 * Bases per context, filled by MultiBuilder; one context can hold several bases.
		 */
		MultiMap<C3DContext, LHBase> multiBase = new MultiMap<C3DContext, LHBase>();

		@Override
		public LinearHandleType.LinearHandleScope createHandle(
				IDerivable derivable, Matrix4x4 m, Vector3Df scopeScale,
				IShapeTree.IShapeTreeNode node) {
			return null;
		}
		@Override
		public Iterable<ABase> createBases(C3DContext ctx) {
			List<ABase> result = new ArrayList<ABase>();
			// Copies into a fresh list holding only the bases of this context.
			for (final ABase b : multiBase.get(ctx)) {
				result.add(b);
			}
			return result;
		}
		@Override
		public boolean isValueValid() {
			// Only float attributes count as valid values.
			return row.getType() == CGABackendInfo.Type.FLOAT;
		}
		@Override
		public boolean render(GL4 gl, C3DContext ctx, Candidate can,
				boolean hover, boolean hoverActive, boolean lines,
				boolean forceExtensionLines, Object animData, int animIndex, boolean opaquePass, long time, MatricesStack matrixStack, IRenderer.IImmutableState state) {
			System.err.println("dummy render method called");
			return false;
		}
		
		@Override
		public LHCandidate createCandidate(double score, LHBase base, Vector3Df worldOffStart, Vector3Df worldOffEnd, Vector3Df screenOffStart, Vector3Df screenOffEnd) {
			throw new UnsupportedOperationException("dummy method called");
		}
		@Override
		public LHCandidate createCandidate(LHBase base, C3DContext ctx, Vector3Df worldOffStart, Vector3Df screenFrom, Vector3Df screenTo, float value) {
			throw new UnsupportedOperationException("dummy method called");
		}
		
		@Override
		public LHCandidate createCandidate(float score, LHBase base) {
			throw new UnsupportedOperationException("dummy method called");
		}
		
		/**
		 * Walks the bases of every context and forwards to those that are LHScope instances; other
		 * bases are ignored.
		 */
		public void findGlobalPlanes(List<LODPlaneCluster> planes) {

			for (final LHBase b : multiBase.valueIterator()) {
				if (b instanceof LHScope) {
					((LHScope)b).findGlobalPlanes(planes);
				}
			}
		}

	}
	
	
	
	
}
