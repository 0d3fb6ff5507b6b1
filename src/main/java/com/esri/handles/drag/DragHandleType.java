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

/**
 * Linear handle type that builds drag bases and drag candidates.
 */
public class DragHandleType extends LinearHandleType {

	public DragHandleType(CGAAttributeRow ared, Params p, double dist, HandleTool t, IDerivable target)
			throws HandleTool.InvalidParamsException { super(ared, p, dist, t, target); }

	/**
	 * These overrides make the shared linear handle code produce DragHandleCandidate instances.
	 */
	@Override
	public DragHandleCandidate createCandidate(double direction, LHBase h, Vector3Df orig, Vector3Df off,
												  Vector3Df sF, Vector3Df sN) { return new DragHandleCandidate(direction, h, orig, off, sF, sN); }
	@Override
	public DragHandleCandidate createCandidate(LHBase h, C3DContext tm, Vector3Df offGlobal, Vector3Df orig,
												  Vector3Df off, float translation) { return new DragHandleCandidate(h, tm, offGlobal, orig, off, translation); }
	@Override
	public DragHandleCandidate createCandidate(float translation, LHBase h) { return new DragHandleCandidate(translation, h); }

	@Override
	protected float calcHandleLength(float scale, Vector3Df sS) { return sS.length(); }

	@Override
	public Iterable<ABase> createBases(C3DContext ctx) {
		List<ABase> res = new ArrayList<ABase>();
		for(HandleScope _hs: scopes){
			LinearHandleScope hs = (LinearHandleScope)_hs;
			ABase b;
			switch(params.reference){
			case Center: b = new DragHandleBase(hs, ctx, 4); break;
			default: b = new DragHandleBase(hs, ctx, 0);
			}
			res.add(b);
		}
		return res;
	}

}
