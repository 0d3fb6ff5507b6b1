/*
 * Makes a colour-handle candidate for the Radial reference: it keeps the colour drag behaviour and
 * updates its placement through the cylinder layout before handling extension lines and occlusion.
 */
package com.esri.handles.toggle;

import com.esri.handles.linear.LHBase;
import com.esri.handles.linear.LHUtils;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.Vector3Df;

public class CHCylinderCandidate extends CHCandidate{
	public CHCylinderCandidate(double score, LHBase base) {
		super(score, base);
	}
	
	public CHCylinderCandidate(double score, LHBase base, Vector3Df worldOffStart, Vector3Df worldOffEnd, Vector3Df screenOffStart, Vector3Df screenOffEnd) {
		super(score, base, worldOffStart, worldOffEnd, screenOffStart, screenOffEnd);
	}
	
	public CHCylinderCandidate(LHBase base, C3DContext  context, Vector3Df worldOffStart, Vector3Df screenFrom, Vector3Df screenTo, float value) {
		super(base, context, worldOffStart, screenFrom,screenTo,value);
	}
	
	@Override
	public void updateImpl(C3DContext  context, boolean curHover, boolean occluded) {
		LHUtils.updateCylinder(this,context, curHover, occluded);
		doExtensionLinesAndOcclusion(context, occluded);
	}
	
}
