/*
 * Linear handle scope built as a cylinder: the constructor runs the LHScope setup, then
 * LHUtils.constructCylinder, and plane choice goes to LHUtils.cylinderBestPlane.
 */
package com.esri.handles.linear;

import com.esri.handles.ProjPlane;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.Vector3Df;

public class LHCylinderScope extends LHScope{
  public LHCylinderScope(LinearHandleType.LinearHandleScope scope, C3DContext context) {
    super(scope);
    LHUtils.constructCylinder(this, context);
  }

  @Override
  protected ProjPlane getBestPlane(C3DContext context, Vector3Df offsetDir) {
    return LHUtils.cylinderBestPlane(this, context, offsetDir);
  }

  /**
   * Gives the primary-axis column of the scope matrix and its cross product with delta, a normal
   * perpendicular to both.
   */
  @Override
  protected Vector3Df[] clusterScopeNormals() {
    Vector3Df lineAlign = hs.scopeMatrix.getCol3(hs.hFactory.params.getPrimaryAxis().ordinal());
    return new Vector3Df[] {lineAlign, lineAlign.cross(delta)};
  }
}
