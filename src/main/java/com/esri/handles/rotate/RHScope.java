/*
 * Builds the base of a rotation handle. The constructor picks a start and end pair in scope space
 * by handle id, maps both to world space through the scope-to-params matrix and then to the
 * viewport, and takes the rotation axis and lever direction from the unscaled matrix. This state
 * then drives clustering: the inner clusterable reports how far the lever can reach across a
 * plane, plane filtering keeps only planes facing along the axis, and each candidate created is an
 * RHCandidate sharing this base.
 */
package com.esri.handles.rotate;

import com.esri.handles.Clusterable;
import com.esri.handles.GuideBlocker;
import com.esri.handles.LODPlaneCluster;
import com.esri.handles.linear.LHBase;
import com.esri.handles.linear.LHCandidate;
import com.esri.handles.linear.LHScope;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.Matrix4x4;
import org.corebounce.math.Vector3Df;

public class RHScope extends LHScope {

  public Vector3Df axis;

  public RHScope(RotHandleType.RotHandleScope hs, C3DContext context, final int handleId) {
    super(hs);

    final Matrix4x4 scopeToParams = hs.orientScopeToParams();

    // Id 0 sits at x=0, id 2 at the middle x=0.5, and any other id at x=1. Each end lies one unit
    // along y from its start.
    switch (handleId) {
      case 0: worldStart = new Vector3Df(0, 0, 0); worldEnd = new Vector3Df(0, 1, 0);break;
      case 2: worldStart = new Vector3Df(0.5f, 0, 0); worldEnd = new Vector3Df(0.5f, 1, 0);break;
      default: worldStart = new Vector3Df(1, 0, 0); worldEnd = new Vector3Df(1, 1, 0);break;
    }

    scopeToParams.multiply4v(worldStart, worldStart);
    scopeToParams.multiply4v(worldEnd, worldEnd);

    //Delta is constant for each axis
    final Matrix4x4 scopeToParamsNoScale = hs.orientScopeToParamsNoScale();

    // Column 1 (scope y) is the lever direction and column 0 (scope x) is the rotation axis. Both
    // come from the unscaled matrix, so scope scale does not stretch them.
    delta = scopeToParamsNoScale.getCol3(1);
    axis = scopeToParamsNoScale.getCol3(0);

    screenStart = context.mapToViewportLegacy(worldStart);
    screenEnd = context.mapToViewportLegacy(worldEnd);
  }

  protected RHScope(RHScope clone) {
    super(clone);
    // The copy refers to the same axis vector object as the source.
    axis = clone.axis;
  }

  @Override
  public Clusterable createClusterable() {
    return new RHClusterable();
  }

  protected class RHClusterable extends LHClusterable {

    protected Vector3Df[] points;
    protected Vector3Df[] multiDelta;
    protected Vector3Df[] scopeNormals;
    protected Vector3Df[] globalNormals;

    public RHClusterable() {
      super();
    }

    @Override
    public void addBlockersTo(C3DContext context, Vector3Df point, Vector3Df normal, List<GuideBlocker> blockers) {

      float sureMin = Float.MAX_VALUE;
      float sureMax = -Float.MAX_VALUE;

      double val = (Double)hs.hFactory.value;
      // World length of 55 pixels at the start point, used as the lever's reach.
      final float projHandleLength = context.mapViewportToRenderScale(worldStart, 55); //50 + 5
      Vector3Df deltaVec = new Vector3Df(delta);
      deltaVec.mulEq(projHandleLength);

      //Test the extremities of the handle spread
      List<Vector3Df> points = new ArrayList<>();

      points.add(worldStart);
      points.add(worldStart.add(deltaVec));
      // When the current value's magnitude exceeds 90, the point opposite the lever is also
      // included in the span.
      if (Math.abs(val) > 90)
        points.add(worldStart.sub(deltaVec));

      //Get plane dist values for end points
      for (Vector3Df pt : points) {
        // Signed offset of each point from the plane through point with this normal. The min and
        // max give the span the handle covers.
        float dot = normal.dot(pt.sub(point));
        sureMin = Math.min(sureMin, dot);
        sureMax = Math.max(sureMax, dot);
      }

      //Project the start point onto the comparison plane
      final Vector3Df pointOnPlane = new Vector3Df(normal);
      // Computes worldStart minus (normal · (worldStart − point)) times normal, which is the start
      // point's foot on the plane when the normal has unit length.
      pointOnPlane.mulEq(-normal.dot(worldStart.sub(point)));
      pointOnPlane.add(worldStart, pointOnPlane);

      //Determine the approx distance from the plane
      float dist = pointOnPlane.distance(worldStart);
      LHCandidate candidate = createCandidate(0);
      // The two blockers share the same candidate, span and distance and differ only in the
      // boolean flag.
      blockers.add(new GuideBlocker(candidate, sureMin, sureMax, dist, true));
      blockers.add(new GuideBlocker(candidate, sureMin, sureMax, dist, false));
    }
  }

  @Override
  public LODPlaneCluster[] findGlobalPlanes(List<LODPlaneCluster> localPlanes) {

    //Use the standard local candidate partial algorithm, but test angles around the scope axis
    List<LODPlaneCluster> planes = new ArrayList<>();

    for (LODPlaneCluster cluster : localPlanes) {
      // The angle lies in [0, π]. A cluster is kept when it is within 0.1 radians of parallel or
      // antiparallel, since 3.0416 is π − 0.1.
      float angle = Math.abs(cluster.normal.angle(axis));

      //Only keep planes whose normal is (anti)parallel to the scope axis
      if (!(angle > 0.1 && angle < 3.041592741012573))
        planes.add(cluster);
    }

    // The filtered planes are stored in globalPlanes as well as returned.
    globalPlanes = planes.toArray(new LODPlaneCluster[planes.size()]);
    return globalPlanes;
  }

  @Override
  public LHBase clone() {
    return new RHScope(this);
  }

  @Override
  protected Vector3Df[] clusterGlobalNormals() {
    return clusterScopeNormals();
  }

  @Override
  protected Vector3Df[] clusterScopeNormals() {
    // The rotation axis is the single normal used for both the scope and global cases.
    return new Vector3Df[] {this.axis};
  }

  @Override
  protected Vector3Df[] clusterDeltas() {
    return new Vector3Df[] {delta};
  }

  @Override
  protected final LHCandidate createCandidate(double score, Vector3Df worldOffStart, Vector3Df worldOffEnd, Vector3Df screenOffStart, Vector3Df screenOffEnd) {
    return new RHCandidate(score, this, worldOffStart, worldOffEnd, screenOffStart, screenOffEnd);
  }

  @Override
  public float getBaseLength() {
    return RHUtils.HANDLE_LENGTH;
  }

  @Override
  protected double extraPadding() {
    return 50; //Bounds of extension line & handle
  }
}
