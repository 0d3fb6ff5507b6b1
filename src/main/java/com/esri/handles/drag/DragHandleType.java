/*
 * Handle type for drag handles. Its factory methods return DragHandleCandidate objects, and handle
 * length is just the length of the offset vector. createBases makes one DragHandleBase per scope,
 * placed at the face center when the reference is Center and at the origin corner otherwise.
 */
package com.esri.handles.drag;

import com.esri.handles.ABase;
import com.esri.handles.HandleScope;
import com.esri.handles.HandleTool;
import com.esri.handles.linear.LHBase;
import com.esri.handles.linear.LinearHandleType;
import com.esri.handles.params.Params;
import com.esri.prt.clients.ce.IDerivable;
import com.procedural.cga.CGAAttributeRow;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.Vector3Df;

public class DragHandleType extends LinearHandleType {

	public DragHandleType(CGAAttributeRow ared, Params p, double lineLength, HandleTool t, IDerivable target)
			throws HandleTool.InvalidParamsException { super(ared, p, lineLength, t, target); }

	@Override
	public DragHandleCandidate createCandidate(double score, LHBase base, Vector3Df worldOffStart, Vector3Df worldOffEnd,
												  Vector3Df screenOffStart, Vector3Df screenOffEnd) { return new DragHandleCandidate(score, base, worldOffStart, worldOffEnd, screenOffStart, screenOffEnd); }
	@Override
	public DragHandleCandidate createCandidate(LHBase base, C3DContext ctx, Vector3Df worldOffStart, Vector3Df screenFrom,
												  Vector3Df screenTo, float value) { return new DragHandleCandidate(base, ctx, worldOffStart, screenFrom, screenTo, value); }
	@Override
	public DragHandleCandidate createCandidate(float score, LHBase base) { return new DragHandleCandidate(score, base); }

	@Override
	protected float calcHandleLength(float dVal, Vector3Df diff) { return diff.length(); }

	@Override
	public Iterable<ABase> createBases(C3DContext ctx) {
		List<ABase> res = new ArrayList<ABase>();
		for(HandleScope _hs: scopes){
			// Scopes are cast because DragHandleBase takes a LinearHandleScope.
			LinearHandleScope hs = (LinearHandleScope)_hs;
			ABase b;
			switch(params.reference){
			// Index 4 falls to DragHandleBase's default case, the point (0,0.5,0.5) before
			// orientation; index 0 is the scope origin.
			case Center: b = new DragHandleBase(hs, ctx, 4); break;
			default: b = new DragHandleBase(hs, ctx, 0);
			}
			res.add(b);
		}
		return res;
	}

}
