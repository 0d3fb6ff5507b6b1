/*
 * Abstract base for linear handles. It holds a world-space line from worldStart to worldEnd, its
 * viewport projection, and a direction delta taken from the scope's first oriented axis. The
 * line's length is the value times indirectFactor. Candidates are made through the scope's handle
 * factory, either one for the whole line or one per world-space offset. LHClusterable exposes the
 * line's points, normals and delta, and builds guide blockers from them.
 */
package com.esri.handles.linear;

import com.esri.handles.ABase;
import com.esri.handles.Candidate;
import com.esri.handles.ClusterResult;
import com.esri.handles.Clusterable;
import com.esri.handles.GuideBlocker;
import com.esri.handles.HandleUtils;

import java.util.List;
import java.util.Set;

import org.corebounce.collections.SortedFloatMultiMap;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.Matrix4x4;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;

public abstract class LHBase extends ABase {

	public Vector3Df worldStart, worldEnd,
	 screenStart, screenEnd,
	 delta; // world-space delta
	public ClusterResult clusterResult;

	public LHBase(LinearHandleType.LinearHandleScope hs) { super(hs); }

	public LHBase(LinearHandleType.LinearHandleScope hs, C3DContext ctx, int i) {
		super(hs);
		switch(i){
		case 0: worldStart = new Vector3Df(0,0,0); break;
		case 1: worldStart = new Vector3Df(0,1,0); break;
		case 2: worldStart = new Vector3Df(0,0,1); break;
		case 3: worldStart = new Vector3Df(0,1,1); break;
		default: worldStart = new Vector3Df(0, 0.5, 0.5); break;
		}
		hs.orientScopeToParams().multiply4v(worldStart, worldStart);
		// An infinite indirectFactor cannot give a finite end point, so the line collapses to its
		// start.
		if (Float.isInfinite(hs.indirectFactor)){
			worldEnd = worldStart;
			delta = new Vector3Df(); // no defined direction
		} else {
			delta = hs.orientScopeToParamsNoScale().getCol3(0);
			if (hs.scopeScale.c[hs.hFactory.params.getPrimaryAxis().ordinal()]<0) delta.mulEq(-1);
			worldEnd = new Vector3Df(delta);
			// Example: value 2.0 and indirectFactor 0.5 put worldEnd one delta length beyond
			// worldStart, written into worldEnd on the next line.
			worldEnd.mulEq(((Double)hs.hFactory.value).floatValue()*hs.indirectFactor);
			worldStart.add(worldEnd, worldEnd);
		}
		screenStart = ctx.mapToViewportLegacy(worldStart);
		screenEnd = ctx.mapToViewportLegacy(worldEnd);
	}

	protected LHBase(LHBase other) {
		super(other.hs);
		worldStart = new Vector3Df(other.worldStart);
		worldEnd = new Vector3Df(other.worldEnd);
		delta = new Vector3Df(other.delta);
		// Screen points may be unset (DragHandleBase never assigns them), so they are copied only
		// when present.
		if (other.screenStart!=null) screenStart = new Vector3Df(other.screenStart);
		if (other.screenEnd!=null) screenEnd = new Vector3Df(other.screenEnd);
	}

	@Override
	public abstract LHBase clone();

	protected void doInside(C3DContext ctx, List<Candidate> result) {
		// directionPreference gives the score; the candidate is kept only if it is still visible
		// after transparency is set from its endpoints.
		LHCandidate candidate = createCandidate(HandleUtils.directionPreference(ctx, hs, worldStart, worldEnd), worldStart, worldEnd, screenStart, screenEnd);
		candidate.transparency(ctx, screenStart, screenEnd, worldStart, worldEnd);
		if(candidate.isVisible(ctx)) result.add(candidate);
	}

	@Override
	public float getBaseLength() { return worldStart.distance(worldEnd); }

	protected LHCandidate createCandidate(double dp, Vector3Df worldOffStart, Vector3Df worldOffEnd, Vector3Df screenOffStart, Vector3Df screenOffEnd) { return hs.hFactory.createCandidate(dp, this, worldOffStart, worldOffEnd, screenOffStart, screenOffEnd); }

	private LHCandidate createCandidate(C3DContext ctx, Vector3Df worldOffStart, Vector3Df screenFrom, Vector3Df screenTo, float translation) {
		return hs.hFactory.createCandidate(this, ctx, worldOffStart, screenFrom, screenTo, translation);
	}

	protected LHCandidate createCandidate(float translation) { return hs.hFactory.createCandidate(translation, this); }

	protected LHCandidate[] createCandidates(C3DContext ctx, double minOffset, double maxOffset, boolean hitSoftMin, Vector3Df orig, Vector3Df dir, Vector3Df off, Vector3Df from, Vector3Df to){
		// Each entry pairs a translation key with an offset position, and each entry becomes one
		// candidate that shares the screen span from and to.
		SortedFloatMultiMap worldSpaceOffsets = HandleUtils.offsetWorldSpace(ctx, minOffset, maxOffset, hs.hFactory.tool.worldSpacePadding, orig, dir, delta, from, off);
		LHCandidate[] res = new LHCandidate[worldSpaceOffsets.size()];
		int i=0;
		for(SortedFloatMultiMap.Entry candEntry: (Set<SortedFloatMultiMap.Entry>)(Set)worldSpaceOffsets.entrySet())
			res[i++] = createCandidate(ctx, (Vector3Df)candEntry.value, from, to, candEntry.key);
		return res;
	}

	@Override
	public Clusterable createClusterable() { return new LHClusterable(); }

	/**
	 * Columns 1 and 2 of the unscaled orientation, the axes across the line, serve as cluster
	 * normals; global normals default to the same.
	 */
	protected Vector3Df[] clusterScopeNormals() {
		Matrix4x4 m = hs.orientScopeToParamsNoScale();
		return new Vector3Df[]{m.getCol3(1), m.getCol3(2)};
	}

	protected Vector3Df[] clusterGlobalNormals() { return clusterScopeNormals(); }

	protected Vector3Df[] clusterDeltas() { return new Vector3Df[]{delta}; }

	protected class LHClusterable extends Clusterable {

		protected Vector3Df[] points, multiDelta, scopeNormals, globalNormals;

		public LHClusterable() {
			super(LHBase.this);
			points = new Vector3Df[]{worldStart, worldEnd};
			multiDelta = clusterDeltas();
			scopeNormals = clusterScopeNormals();
			globalNormals = clusterGlobalNormals();
		}


		@Override public Vector3Df[] points() { return points; }
		@Override public Vector3Df[] scopeNormals() { return scopeNormals; }
		@Override public Vector3Df[] globalNormals() { return globalNormals; }
		@Override public Vector3Df[] multiDeltas() { return multiDelta; }

		@Override public void addBlockersTo(C3DContext ctx, Vector3Df orig, Vector3Df off, List<GuideBlocker> result) {
			float pad = hs.hFactory.getSSExtension();
			float min;
			float max;
			// With a positive screen-space extension, both ends are pulled inward along off by
			// that extension, converted to world units at worldStart.
			if (pad>0){
				Vector3Df camDir = new Vector3Df(), tmp;
				ctx.getViewRay(UIVector.fromGL(screenStart.c[0], screenStart.c[1]), camDir, camDir);
				float wsPad = ctx.mapViewportToRenderScale(worldStart, pad);
				float sinAngle = (float)Math.sin(camDir.angle(off));
				// Once blockers exist, the padding is divided by the sine of the angle between the
				// view ray and off; a sine of 0.5 doubles it. Below 0.01, off runs almost along
				// the view ray and no blockers are added.
				if (!result.isEmpty()) {
					if(sinAngle<0.01) return;
					wsPad /= sinAngle;
				}
				Vector3Df wsOff = new Vector3Df(off);
				wsOff.mulEq(wsPad/wsOff.length());
				tmp = worldStart.add(wsOff);
				// min and max are positions along off measured from orig, scaled by off's length,
				// since off is not normalized.
				min = off.dot(tmp.sub(orig));
				tmp = worldEnd.sub(wsOff);
				max = off.dot(tmp.sub(orig));
			} else {
				min = off.dot(worldStart.sub(orig)); // start and end = world-space coordinates
				max = off.dot(worldEnd.sub(orig));
			}
			Vector3Df dummyPoint = new Vector3Df(off);
			dummyPoint.mulEq(min);
			dummyPoint.add(orig, dummyPoint);
			// fixDist is the gap between worldStart and the point orig + off·min.
			float fixDist = dummyPoint.distance(worldStart);
			// Swapped so that min <= max when off points from end toward start.
			if (min>max) {
				float tmp = min;
				min = max;
				max = tmp;
			}
			LHCandidate blocked = createCandidate(0);
			result.add(new GuideBlocker(blocked, min, max, fixDist, true));
			result.add(new GuideBlocker(blocked, min, max, fixDist, false));
		}
	}

}
