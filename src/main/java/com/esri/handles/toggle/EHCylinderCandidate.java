package com.esri.handles.toggle;

import com.esri.handles.linear.LHBase;
import com.esri.handles.linear.LHUtils;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.Vector3Df;

/**
 * Chosen for handles whose params.reference is Radial.
 */
public class EHCylinderCandidate extends EHCandidate {

	public EHCylinderCandidate(double dist, LHBase base) {
		super(dist, base);
	}

	public EHCylinderCandidate(double dist, LHBase base, Vector3Df worldOffEnd, Vector3Df localOff, Vector3Df worldOffStart, Vector3Df pi) {
		super(dist, base, worldOffEnd, localOff, worldOffStart, pi);
	}

	public EHCylinderCandidate(LHBase b, C3DContext ctx, Vector3Df mv, Vector3Df rd, Vector3Df k, float renderTransV) {
		super(b, ctx, mv, rd, k, renderTransV);
	}

	@Override
	public void updateImpl(C3DContext ctx, boolean activating, boolean overrideMode) {
		LHUtils.updateCylinder(this, ctx, activating, overrideMode);
		doExtensionLinesAndOcclusion(ctx, overrideMode);
	}

}
