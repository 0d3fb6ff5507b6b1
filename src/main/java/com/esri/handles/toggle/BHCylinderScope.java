/*
 * A scope-space toggle base built by LHUtils.constructCylinder. Its start is collapsed onto the
 * end point, so the base has no length. Plane selection is delegated to LHUtils.cylinderBestPlane,
 * and the clustering axes come from the primary axis and BHUtils.
 */
package com.esri.handles.toggle;

import com.esri.handles.ProjPlane;
import com.esri.handles.linear.LHBase;
import com.esri.handles.linear.LHScope;
import com.esri.handles.linear.LHUtils;
import com.esri.handles.linear.LinearHandleType;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.Vector3Df;

public class BHCylinderScope extends LHScope {
    public BHCylinderScope(LinearHandleType.LinearHandleScope scope, C3DContext ctx) {
        super(scope);
        LHUtils.constructCylinder(this, ctx);
        // Reference assignment, so worldStart and worldEnd are the same vector object after
        // construction.
        worldStart = worldEnd;
    }

    /**
     * Copy constructor used by clone, so copies keep the concrete BHCylinderScope type.
     */
    protected BHCylinderScope(BHCylinderScope other) {
        super(other);
    }

    @Override
    public LHBase clone() {
        return new BHCylinderScope(this);

    }

    @Override
    protected ProjPlane getBestPlane(C3DContext ctx, Vector3Df vec) {
        return LHUtils.cylinderBestPlane(this, ctx, vec);
    }

    @Override
    protected Vector3Df[] clusterScopeNormals() {
        Vector3Df primaryAxisDir = hs.scopeMatrix.getCol3(hs.hFactory.params.getPrimaryAxis().ordinal());
        // The second normal is the cross product, which is perpendicular to both the primary axis
        // and delta.
        return new Vector3Df[]{primaryAxisDir, primaryAxisDir.cross(delta)};
    }

    @Override
    protected Vector3Df[] clusterDeltas() {
        return BHUtils.axis223(this);
    }
}
