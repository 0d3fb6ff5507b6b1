/*
 * A screen-space toggle base placed by BHUtils.construct. Clustering uses the axis that is not
 * among the parameter axes as deltas, and the parameter axes as normals. With three axes,
 * calculateUp uses a slip-based screen offset. Otherwise it uses a scope axis, switching to the
 * camera's up vector when that axis is near world Y and the view looks along it.
 */
package com.esri.handles.toggle;

import com.esri.handles.HandleUtils;
import com.esri.handles.linear.LHBase;
import com.esri.handles.linear.LHScreen;
import com.esri.handles.linear.LinearHandleType;
import com.esri.handles.params.Params;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;

public class BHScreen extends LHScreen {
    public BHScreen(LinearHandleType.LinearHandleScope scope, C3DContext ctx, int handleId) {
        super(scope);
        BHUtils.construct(this, ctx, handleId);
    }

    protected BHScreen(BHScreen other) {
        super(other);
    }

    @Override
    public LHBase clone() {
        return new BHScreen(this);
    }

    @Override
    protected Vector3Df[] clusterDeltas() {
        return BHUtils.axis113(this);
    }

    @Override
    protected Vector3Df[] clusterScopeNormals() {
        return BHUtils.axis223(this);
    }

    @Override
    protected Vector3Df[] clusterGlobalNormals() {
        return BHUtils.axis223(this);
    }

    /**
     * Returning false keeps small angles in the inherited handling.
     */
    @Override
    protected boolean ignoreSmallAngles() {
        return false;
    }

    @Override
    public float getBaseLength() {
        return 10000;
    }

    @Override
    protected Vector3Df calculateUp(C3DContext ctx) {
        Params.Axis[] axes = hs.hFactory.params.axis;
        if (axes.length == 3) {
            Vector3Df up;
            if (hs.hFactory.params.hasSlipDir()) {
                up = hs.hFactory.params.getSlipDir();
            } else {
                up = new Vector3Df(Vector3Df._X);
            }
            up.rot2DOrth(1, 2);
            return HandleUtils.screenSpaceOffset(ctx, screenEnd, up, worldEnd);
        } else {
            Vector3Df up;
            if (axes.length == 1) {
                // With one axis, up is that axis's scope column. With two axes, it is the column
                // of the remaining third axis.
                up = hs.scopeMatrix.getCol3(axes[0].ordinal());
            } else {
                up = hs.scopeMatrix.getCol3(BHUtils.getOther(axes).ordinal());
            }
            float angle = up.angle(Vector3Df.Y);
            // The up axis is within 0.1 rad of world Y or its opposite. The view ray at
            // screenStart is then checked, and if it lies within 45 degrees of up (after folding),
            // the camera's view-up vector is used instead.
            if (angle < 0.1 || angle > 3.0415928F) {
                Vector3Df view = new Vector3Df();
                ctx.getViewRay(UIVector.fromGL(screenStart.c[0], screenStart.c[1]), view, view);
                angle = up.angle(view);
                if (angle > 1.5707964F) {
                    angle = 3.1415927F - angle;
                }
                if (angle < 0.7853982F) {
                    up = ctx.getCamera().getViewUpVector();
                }
            }
            // This branch returns a scope or camera direction directly, without the screen-space
            // offset used for three axes.
            return up;
        }
    }
}
