package com.esri.handles.toggle;

import com.esri.handles.HandleUtils;
import com.esri.handles.LODPlaneCluster;
import com.esri.handles.ProjPlane;
import com.esri.handles.linear.LHBase;
import com.esri.handles.linear.LHScope;
import com.esri.handles.linear.LinearHandleType;
import com.esri.handles.params.Params;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.Vector3Df;

/**
 * A scope-space toggle base placed at one of the eight scope corners, or at the centre, by
 * BHUtils.construct. The cluster methods pick scope columns from the configured parameter axes.
 * findGlobalPlanes filters candidate planes and stores them in globalPlanes. getBestPlane then
 * either chooses among those planes or falls back to an axis plane facing the view. Either way, it
 * also writes the drag direction into the vec argument.
 */
public class BHScope extends LHScope {
    public BHScope(LinearHandleType.LinearHandleScope scope, C3DContext ctx, int handleId) {
        super(scope);
        BHUtils.construct(this, ctx, handleId);
    }

    protected BHScope(BHScope other) {
        super(other);
    }

    @Override
    public LHBase clone() {
        return new BHScope(this);
    }

    @Override
    protected Vector3Df[] clusterDeltas() {
        return BHUtils.axis223(this);
    }

    @Override
    protected Vector3Df[] clusterScopeNormals() {
        return BHUtils.axis213(this);
    }

    @Override
    protected Vector3Df[] clusterGlobalNormals() {
        Params params = hs.hFactory.params;
        if (params.axis.length == 1) {
            Params.Axis first = params.axis[0];
            // These are the two scope columns that are not the single configured axis. The ordinal
            // is stepped modulo 3.
            Vector3Df otherAxis1 = hs.scopeMatrix.getCol3((first.ordinal() + 1) % 3);
            Vector3Df otherAxis2 = hs.scopeMatrix.getCol3((first.ordinal() + 2) % 3);
            // The threshold 0.7853982 rad is 45 degrees. If the first other axis lies within 45
            // degrees of delta, the second one is used as the normal instead.
            if (otherAxis1.angle(delta) < 0.7853982F) {
                return new Vector3Df[]{otherAxis2};
            } else {
                return new Vector3Df[]{otherAxis1};
            }
        } else {
            return BHUtils.axis233(this);
        }
    }

    @Override
    public LODPlaneCluster[] findGlobalPlanes(List<LODPlaneCluster> list) {
        List<LODPlaneCluster> rv = new ArrayList<LODPlaneCluster>();
        // With no cluster result, or exactly one item, this uses axis213; otherwise it uses
        // axis233.
        Vector3Df[] axes = (clusterResult != null && clusterResult.items.size() != 1) ? BHUtils.axis233(this) : BHUtils.axis213(this);
        for (LODPlaneCluster cluster : list) {
            for (Vector3Df axisDir : axes) {
                float angleToDelta = cluster.normal.angle(delta);
                // Clusters whose normal is within 0.1 rad of delta or its opposite (beyond pi -
                // 0.1) are skipped. This test does not depend on axisDir, so such a cluster is
                // skipped for every axis.
                if (angleToDelta < 0.1 || angleToDelta > 3.041592741012573) {
                    continue;
                }
                // keep planes whose normal is (anti)parallel to one of the axes
                float angleToAxis = Math.abs(cluster.normal.angle(axisDir));
                // The cluster is kept when its normal is within 0.1 rad of an axis or its
                // opposite. The break keeps each cluster from being added more than once.
                if (!(angleToAxis > 0.1 && angleToAxis < 3.041592741012573)) {
                    rv.add(cluster);
                    break;
                }
            }
        }
        // Stored so getBestPlane can choose among these planes on later calls.
        globalPlanes = rv.toArray(new LODPlaneCluster[rv.size()]);
        return globalPlanes;
    }

    @Override
    protected ProjPlane getBestPlane(C3DContext ctx, Vector3Df vec) {
        Params params = hs.hFactory.params;
        Vector3Df viewBase;
        if (params.axis.length == 1) {
            viewBase = hs.scopeMatrix.getCol3(params.axis[0].ordinal());
        } else {
            viewBase = hs.scopeMatrix.getCol3(params.getThirdAxis().ordinal());
        }
        Vector3Df view = hs.hFactory.tool.globalViewVector;

        Vector3Df normal;
        if (globalPlanes == null) {
            float bestAngle = Float.MAX_VALUE;
            normal = null;
            for (Vector3Df dir : BHUtils.axis223(this)) {
                // Angles above 90 degrees are folded, so opposite directions rank equally. A view
                // at 120 degrees to an axis counts as 60, and the axis most aligned with the view
                // becomes the plane normal.
                float angle = view.angle(dir);
                if (angle > 1.5707964F) {
                    angle = 3.1415927F - angle;
                }
                if (angle < bestAngle) {
                    bestAngle = angle;
                    normal = dir;
                }
            }

            if (params.axis.length == 1) {
                vec.set(viewBase);
            } else {
                // With two or three axes, the drag direction lies in the chosen plane and is
                // perpendicular to viewBase.
                vec.set(normal.cross(viewBase));
            }

            return new ProjPlane(normal, worldStart);
        } else {
            LODPlaneCluster plane = HandleUtils.findBestPlane(hs.hFactory.tool, globalPlanes, null);
            if (plane == null) {
                return null;
            }
            if (params.axis.length == 1) {
                // For a single axis, the drag direction is that axis for column clusters, or when
                // the view is within 45 degrees of the plane normal. Otherwise it is the plane
                // normal itself.
                if (clusterResult.isColumn) {
                    vec.set(hs.scopeMatrix.getCol3(params.axis[0].ordinal()));
                } else {
                    float angle = view.angle(plane.normal);
                    if (angle > 1.5707964F) {
                        angle = 3.1415927F - angle;
                    }
                    //is viewVector parallel to one of the normals?
                    if (angle < 0.7853982F) {
                        vec.set(hs.scopeMatrix.getCol3(params.axis[0].ordinal()));
                    } else {
                        vec.set(plane.normal);
                    }
                }
            } else {
                vec.set(plane.normal.cross(delta));
                // When the normal is nearly parallel to delta, the cross product is too short to
                // use, so viewBase supplies the direction instead.
                if (vec.lengthSquared() < 0.2) {
                    vec.set(plane.normal.cross(viewBase));
                }
            }

            return plane.getPlane(worldStart, hs.hFactory.tool.cameraPos, hs.hFactory.tool.worldSpacePadding * 4);
        }
    }

    @Override
    public float getBaseLength() {
        // A fixed base length of 10000, independent of the scope size.
        return 10000;
    }
}
