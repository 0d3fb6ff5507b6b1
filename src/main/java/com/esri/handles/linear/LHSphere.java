/*
 * Builds a linear handle that spans a diameter through the centre of the scope, sized from the
 * scope's x extent. The constructor transforms the unit-scope centre and the centre of the x face
 * into world space, then lays the diameter along the camera up vector when the primary axis is Y,
 * or along a direction across the view otherwise. It sets worldStart, worldEnd, a normalized delta
 * and both screen positions, and candidate search is inherited from LHScreen.
 */
package com.esri.handles.linear;

import com.esri.handles.params.Params;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.Matrix4x4;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;

public class LHSphere extends LHScreen
{

   public LHSphere(LinearHandleType.LinearHandleScope scope, C3DContext ctx)
   {
      super(scope);

      Matrix4x4 scopeMatrix = hs.orientScopeToParams();

      Vector3Df po = new Vector3Df(0.5, 0.5, 0.5);
      Vector3Df ph = new Vector3Df(1, 0.5, 0.5);// point on the x end of the scope

      // transform caps
      scopeMatrix.multiply4v(po, po);
      scopeMatrix.multiply4v(ph, ph);
      Vector3Df axis = new Vector3Df(ph);
      // axis runs from the centre to the x face, so its length is half the scope's x size.
      axis.sub(po, axis);
      UIVector prevPos = ctx.mapToViewport(po).getScreenPos();
      Vector3Df camPos = new Vector3Df();
      Vector3Df prevDir = new Vector3Df();
      ctx.getViewRay(prevPos, camPos, prevDir);
      float axisLength = axis.length();
      Vector3Df axisup = ctx.getCamera().getViewUpVector();
      // Example: a scope 4 wide in x gives axisLength 2, so along Y the ends sit 2 either side of
      // the centre and span 4.
      axisup.mulEq(axisLength / axisup.length());
      // dir is perpendicular to both the view up vector and the view ray through the centre.
      Vector3Df dir = axisup.cross(prevDir, null);

      worldEnd = new Vector3Df(po);
      worldStart = new Vector3Df(po); // mapping (and flipping) for the diameter end points

      if (scope.hFactory.params.getPrimaryAxis() == Params.Axis.Y)
      {
         worldEnd.add(axisup, worldEnd);
         worldStart.sub(axisup, worldStart);
      }
      else
      {
         worldEnd.add(dir, worldEnd);
         worldStart.sub(dir, worldStart);
      }
      delta = new Vector3Df(worldEnd);
      delta.sub(worldStart, delta);
      delta.normalize();

      screenStart = ctx.mapToViewportLegacy(worldStart);
      screenEnd = ctx.mapToViewportLegacy(worldEnd);
   }
}
