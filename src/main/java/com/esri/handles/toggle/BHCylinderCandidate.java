package com.esri.handles.toggle;

import com.esri.handles.linear.LHBase;
import com.esri.handles.linear.LHUtils;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.Vector3Df;

public class BHCylinderCandidate extends BHCandidate {
    public BHCylinderCandidate(double size, LHBase base) {
        super(size, base);
    }

    public BHCylinderCandidate(double size, LHBase base, Vector3Df start, Vector3Df end, Vector3Df normal, Vector3Df dir) {
        super(size, base, start, end, normal, dir);
    }

    public BHCylinderCandidate(LHBase base, C3DContext context, Vector3Df start, Vector3Df end, Vector3Df normal, float len) {
        super(base, context, start, end, normal, len);
    }

    @Override
    public void updateImpl(C3DContext ctx, boolean curHover, boolean occluded) {
        LHUtils.updateCylinder(this, ctx, curHover, occluded);
        doExtensionLinesAndOcclusion(ctx, occluded);
    }
}
