package com.esri.handles.linear;

import com.esri.handles.ProjPlane;
import com.procedural.cemodel.CEModelProvider;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.GeometryUtilities;
import org.corebounce.math.LinearInterpolation;
import org.corebounce.math.MathUtilities;
import org.corebounce.math.Matrix4x4;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;

public class LHUtils
{
   public static final float TOGGLE_LENGTH = 10000;
   /**
    * Default screen direction (1,1,0) used to order the cylinder end points.
    */
   public static final Vector3Df DEFAULT_SCREEN_OFFSET = Vector3Df._X.add(Vector3Df._Y);

   /**
    * Axis runs through unit-scope points (0,.5,.5) to (1,.5,.5). Delta becomes a radial direction
    * of ellipse-diameter length. worldStart is the axis end ranking higher along dxo.
    */
   public static void constructCylinder(LHBase base, C3DContext ctx)
   {
      final Matrix4x4 scopeMatrix = base.hs.orientScopeToParams();
      final Vector3Df camPt = ctx.getCamera().getTranslate(CEModelProvider.getDefault().getCurrentModel().getOrigin());
      final Vector3Df point1 = new Vector3Df(0, .5, .5);// start point of centre axis
      final Vector3Df point2 = new Vector3Df(1, .5, .5);// end point of a centre axis
      scopeMatrix.multiply4v(point1, point1);
      scopeMatrix.multiply4v(point2, point2);
      final Vector3Df linAxis = point2.sub(point1);
      final Vector3Df linMid = point1.add(point2);
      linMid.mulEq(.5f);
      camPt.sub(linMid, linMid);
      linAxis.normalize();
      // Angle between the axis and the vector from the axis middle to the camera.
      final float frag = linAxis.angle(linMid);
      //find a fake far point along the view up vector.
      linMid.set(ctx.getCamera().getViewUpVector());
      // Far point 100x the camera-to-point1 distance along view up. The sign is chosen so its y
      // component is never positive.
      linMid.mulEq((linMid.c[1] > 0 ? -1 : 1) * camPt.distance(point1) * 100);
      linMid.add(camPt, linMid);
      //blend between the far point and the camera depending on the angle
      final Vector3Df vx = LinearInterpolation.interpolate(linMid, camPt, MathUtilities.clamp(0f, 1f, frag / .5f), null);
      // Closest point on the plane through point1 with the axis as normal.
      base.delta = GeometryUtilities.closestPointOnPlane(linAxis, point1.dot(linAxis), vx);
      base.delta.sub(point1, base.delta);//convert to a vector.

      final Matrix4x4 mxRotate = Matrix4x4.identity();
      //The delta is not perp to linAxis anymore, so you cannot 
      //build a coordinates vector with (delta, p1, p2); Rotate them back.
      mxRotate.rotate(Math.PI / 2.0, linAxis.x(), linAxis.y(), linAxis.z());
      mxRotate.multiply4v(base.delta, base.delta);

      //do ellipse conversion:
      //Squeeze the x: squeeze factor s = (xy*xz)/sqrt(xy*xy*sin(theta)^2 + xz*xz*cos(theta)^2)
      float xdiameter;
      // A Double value is used directly as the diameter. Otherwise the ellipse width comes from
      // the y and z half extents.
      if (base.hs.hFactory.value instanceof Double)
      {
         xdiameter = ((Double)base.hs.hFactory.value).floatValue();
      }
      else
      {
         final Vector3Df py = new Vector3Df(0, 1, .5);// dir of init dir
         final Vector3Df pz = new Vector3Df(0, .5, 1);// dir of init dir
         scopeMatrix.multiply4v(py, py);
         scopeMatrix.multiply4v(pz, pz);
         final float theta = py.sub(point1).angle(base.delta);
         final float xz = pz.distance(point1);
         final float xy = py.distance(point1);
         // Example: xy=2, xz=1. At theta=0 the width is 2, and at theta=PI/2 it is 1. If xy=xz=r,
         // the width is r for any angle.
         xdiameter = (float)(xy * xz / Math.sqrt(xy * xy * Math.pow(Math.sin(theta), 2) + xz * xz * Math.pow((Math.cos(theta)), 2)));
      }
      base.delta.mulEq(xdiameter / base.delta.length());
      final Vector3Df dxo;
      if (base.hs.hFactory.hasAlignDir())
         dxo = base.hs.hFactory.getAlignDir();
      else
      {
         dxo = DEFAULT_SCREEN_OFFSET;
      }

      final float l1 = dxo.dot(ctx.mapToViewportLegacy(point1));
      final float l2 = dxo.dot(ctx.mapToViewportLegacy(point2));

      // A tie picks point2.
      if (l1 > l2)
         base.worldStart = point1;
      else
         base.worldStart = point2;

      final Vector3Df lft = base.worldStart.add(base.delta); //left
      final Vector3Df rht = base.worldStart.sub(base.delta); //right
      final float l3 = dxo.dot(ctx.mapToViewportLegacy(lft));
      final float l4 = dxo.dot(ctx.mapToViewportLegacy(rht));

      // Flip so that start+delta ranks higher along dxo than start-delta.
      if (l3 < l4)
         base.delta.mulEq(-1);
      base.worldEnd = base.worldStart.add(base.delta);
      // Normalized only after worldEnd is set, so worldEnd keeps the full width.
      base.delta.normalize();
   }

   /**
    * Frame columns: delta, the primary-axis scope column, their normalized cross, and the origin
    * at worldOffStart.
    */
   public static void updateCylinder(LHCandidate candidate, C3DContext ctx, boolean primary, boolean showExternal)
   {
      Matrix4x4 mat = new Matrix4x4();
      Vector3Df delta = new Vector3Df(candidate.base.delta); // direction of the “scope”
      Vector3Df sida = candidate.base.hs.scopeMatrix.getCol3(candidate.base.hs.hFactory.params.getPrimaryAxis().ordinal()); // one edge of the cylinder
      Vector3Df sidb = delta.cross(sida, null); // trailing other edge of cylinder (add them together to get the diagonal
                                                // across the cylinder max diagonal
      // remember the axis marks the mid (or height) of cylinder
      sidb.normalize();// the length of this cross product will be independent of the scope vector length
      // flip the delta for a negative scale on the primary axis
      if (candidate.base.hs.scopeScale.c[candidate.base.hs.hFactory.params.getPrimaryAxis().ordinal()] < 0)
      {
         // delta is a copy, so the flip does not change base.delta.
         delta.mulEq(-1);
      }
      mat.setColumnFirst(delta.x(), delta.y(), delta.z(), 0, // right (pointing in same dir as the scope has in our convention)
            sida.x(), sida.y(), sida.z(), 0, // world up(up)
            sidb.x(), sidb.y(), sidb.z(), 0, // mid (fwd)
            candidate.worldOffStart.x(), candidate.worldOffStart.y(), candidate.worldOffStart.z(), 1);

      candidate.setStartEndMats(mat);
   }

   /**
    * @param base
    * @param ctx
    * @param offsetDir receives the offset direction
    * @return the plane to project onto
    */
   public static ProjPlane cylinderBestPlane(LHScope base, C3DContext ctx, Vector3Df offsetDir)
   {
      //We check screen coordinate only.
      Vector3Df side = base.hs.scopeMatrix.getCol3(base.hs.hFactory.params.getPrimaryAxis().ordinal());
      Vector3Df v = new Vector3Df();
      // v receives both the ray origin and the direction, so it holds whichever getViewRay writes
      // last.
      ctx.getViewRay(UIVector.fromGL(base.screenStart.c[0], base.screenStart.c[1]), v, v);
      float angle = v.angle(side);
      //when using the angle and the dot product explicitly,
      //equal opposite plane orientation produces not the same result.
      //So fold them.
      if (angle > (float)Math.PI / 2)
         angle = (float)Math.PI - angle;

      // Below 45 degrees after folding, side is the plane normal and side x delta is the offset.
      // Otherwise the two roles swap.
      if (angle < (float)Math.PI / 4)
      {
         offsetDir.set(side.cross(base.delta));
         return new ProjPlane(side, base.worldStart);
      }
      else
      {
         offsetDir.set(side);
         return new ProjPlane(side.cross(base.delta), base.worldStart);
      }
   }
}
