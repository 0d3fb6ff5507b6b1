/*
 * An enum-handle candidate that changes only its per-frame update: the shape comes from
 * LHUtils.updateCylinder, then extension lines and occlusion are applied. EnumHandleType creates
 * it in place of EHCandidate when the reference is Radial.
 */
package com.esri.handles.toggle;

import com.esri.handles.linear.LHBase;
import com.esri.handles.linear.LHUtils;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.Vector3Df;

public class EHCylinderCandidate extends EHCandidate {

	public EHCylinderCandidate(double score, LHBase base) {
		super(score, base);
	}

	public EHCylinderCandidate(double score, LHBase base, Vector3Df worldOffStart, Vector3Df worldOffEnd, Vector3Df screenOffStart, Vector3Df screenOffEnd) {
		super(score, base, worldOffStart, worldOffEnd, screenOffStart, screenOffEnd);
	}

	public EHCylinderCandidate(LHBase base, C3DContext ctx, Vector3Df worldOffStart, Vector3Df screenFrom, Vector3Df screenTo, float value) {
		super(base, ctx, worldOffStart, screenFrom, screenTo, value);
	}

	@Override
	public void updateImpl(C3DContext ctx, boolean curHover, boolean occluded) {
		LHUtils.updateCylinder(this, ctx, curHover, occluded);
		// Runs after the cylinder update, so extension lines and occlusion work from the geometry
		// just computed.
		doExtensionLinesAndOcclusion(ctx, occluded);
	}

}
