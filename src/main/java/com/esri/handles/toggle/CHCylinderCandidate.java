package com.esri.handles.toggle;

import com.esri.handles.linear.LHBase;
import com.esri.handles.linear.LHUtils;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.Vector3Df;

public class CHCylinderCandidate extends CHCandidate{
	public CHCylinderCandidate(double scale, LHBase h) {
		super(scale, h);
	}
	
	public CHCylinderCandidate(double scale, LHBase base, Vector3Df worldOffStart, Vector3Df worldOffEnd, Vector3Df dirpx, Vector3Df dirpy) {
		super(scale, base, worldOffStart, worldOffEnd, dirpx, dirpy);
	}
	
	public CHCylinderCandidate(LHBase base, C3DContext  context, Vector3Df worldOffStart, Vector3Df worldOffEnd, Vector3Df dirSpread, float width) {
		super(base, context, worldOffStart, worldOffEnd,dirSpread,width);
	}
	
	@Override
	public void updateImpl(C3DContext  context, boolean updateGeometry, boolean occluded) {
		// Cylinder geometry must be updated first, because extension lines and occlusion are
		// derived from it.
		LHUtils.updateCylinder(this,context, updateGeometry, occluded);
		doExtensionLinesAndOcclusion(context, occluded);
	}
	
}
