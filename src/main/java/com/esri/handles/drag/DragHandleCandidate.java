/*
 * Turns mouse drags into step-by-step changes of the factory's numeric value. begin records where
 * the mouse ray first meets the handle line, along with the current value. Each drag measures how
 * far that meeting point moved, adds or subtracts that distance, flushes the value, and slides
 * both world endpoints by the same step. updateImpl then builds start and end matrices from those
 * endpoints.
 */
package com.esri.handles.drag;

import com.esri.handles.HandleUtils;
import com.esri.handles.linear.LHBase;
import com.esri.handles.linear.LHCandidate;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.math.Matrix4x4;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;

public class DragHandleCandidate extends LHCandidate {

	Vector3Df startInters;
	Double value;

	public DragHandleCandidate(double score, LHBase base, Vector3Df worldOffStart, Vector3Df worldOffEnd,
							   Vector3Df screenOffStart, Vector3Df screenOffEnd) { super(score, base, worldOffStart, worldOffEnd, screenOffStart, screenOffEnd); }
	public DragHandleCandidate(LHBase base, C3DContext ctx, Vector3Df worldOffStart, Vector3Df screenFrom, Vector3Df screenTo, float translation) { super(base, ctx, worldOffStart, screenFrom, screenTo, translation); }
	public DragHandleCandidate(float score, LHBase base) { super(score, base); }

	@Override
	public void begin(C3DContext ctx, AbstractToolDispatcher<?> disp, UIVector mouseVec) {
		super.begin(ctx, disp, mouseVec);
		intersect(ctx, worldOffStart, mouseVec);
		// intersect leaves its result in the shared HandleUtils.tmpLineLine3DRes, so the point is
		// copied before the next intersection overwrites it.
		startInters = new Vector3Df(HandleUtils.tmpLineLine3DRes.p0);
		value = (Double)base.hs.hFactory.value;
	}

	@Override
	public void drag(C3DContext ctx, AbstractToolDispatcher<?> disp, UIVector mouseVec) {
		if (base.hs.hFactory.locked) return;
		intersect(ctx, startInters, mouseVec);
		Double dist = new Double(startInters.distance(HandleUtils.tmpLineLine3DRes.p0));
		startInters = new Vector3Df(HandleUtils.tmpLineLine3DRes.p0);
		// distance is never negative, so a negative t0 from the intersection turns the amount into
		// a backward step.
		if (HandleUtils.tmpLineLine3DRes.t0<0) dist = -dist;
		Vector3Df step;
		if (base.hs.hFactory.params.isPrimaryAxisNegated) value -= dist;
		else value += dist;
		base.hs.hFactory.value = value;
		base.hs.flushValue(disp.getOptions().isAlternative(), true);
		step = new Vector3Df(base.delta); step.normalize();
		step.mulEq(dist.floatValue());
		worldOffStart.add(step, worldOffStart);
		worldOffEnd.add(step, worldOffEnd);
	}

	@Override
	public void updateImpl(C3DContext ctx, boolean isInteractive, boolean showExternal) {
		Matrix4x4 tmp = base.hs.orientScopeToParamsNoScale();
		// Keeps the scope orientation but replaces the translation column with the start point;
		// the end matrix below does the same with the end point.
		tmp.m03 = worldOffStart.x();
		tmp.m13 = worldOffStart.y();
		tmp.m23 = worldOffStart.z();
		startMatrix = tmp;
		tmp = base.hs.orientScopeToParamsNoScale();
		tmp.m03 = worldOffEnd.x();
		tmp.m13 = worldOffEnd.y();
		tmp.m23 = worldOffEnd.z();
		endMatrix = tmp;
	}

}
