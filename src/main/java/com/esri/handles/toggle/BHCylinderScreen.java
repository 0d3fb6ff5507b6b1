/*
 * A screen-space toggle base for cylinder handles. It is constructed like BHCylinderScope, with
 * start collapsed onto end. calculateUp derives a screen-space offset from the slip direction, or
 * from X when there is none.
 */
package com.esri.handles.toggle;

import com.esri.handles.HandleUtils;
import com.esri.handles.linear.LHBase;
import com.esri.handles.linear.LHScreen;
import com.esri.handles.linear.LHUtils;
import com.esri.handles.linear.LinearHandleType;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.Vector3Df;

public class BHCylinderScreen extends LHScreen {
    public BHCylinderScreen(LinearHandleType.LinearHandleScope scope, C3DContext ctx) {
        super(scope);
        LHUtils.constructCylinder(this, ctx);
        // Reference assignment, so worldStart and worldEnd are the same vector object after
        // construction.
        worldStart = worldEnd;
    }

    protected BHCylinderScreen(BHCylinderScreen other) {
        super(other);
    }

    @Override
    public LHBase clone() {
        return new BHCylinderScreen(this);
    }

    @Override
    protected Vector3Df calculateUp(C3DContext ctx) {
        Vector3Df up;
        if (hs.hFactory.params.hasSlipDir()) {
            up = hs.hFactory.params.getSlipDir();
        } else {
            // A new vector is built from _X, so the in-place rot2DOrth below does not modify the
            // shared constant.
            up = new Vector3Df(Vector3Df._X);
        }
        up.rot2DOrth(1,2);
        return HandleUtils.screenSpaceOffset(ctx, screenEnd, up, worldEnd);
    }

}
