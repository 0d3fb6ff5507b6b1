/*
 * Places a linear handle freely in world space, not on a plane, and offsets it across the view.
 * getScore caches the screen positions of both ends, then sends forced-inside handles or the
 * Inside slip type to doInside and everything else to calculateFree. calculateFree builds an
 * offset direction from the view ray at the handle's midpoint and the vector from calculateUp,
 * casts a fat ray across the screen, and keeps the visible candidates with a finite score.
 * Subclasses can override ignoreSmallAngles and calculateUp.
 */
package com.esri.handles.linear;

import com.esri.handles.Candidate;
import com.esri.handles.Distance;
import com.esri.handles.params.Params;

import java.util.List;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.LinearInterpolation;
import org.corebounce.math.Vector3Df;

/**
 * Linear handle that is free in world space, restrained by its end points. This is the traditional 2D handle in 3D.
 */
public class LHScreen extends LHBase
{
   public LHScreen(LinearHandleType.LinearHandleScope scope, C3DContext context, int anchor)
   {
      super(scope, context, anchor);
   }

   public LHScreen(LinearHandleType.LinearHandleScope scope)
   {
      super(scope);
   }

   protected LHScreen(LHScreen other)
   {
      super(other);
   }

   @Override
   public LHBase clone()
   {
      return new LHScreen(this);
   }

   @Override
   public void getScore(C3DContext ctx, boolean inside, final Distance distance, List<Candidate> cl)
   {

      // calculateFree needs these cached ends, because it subtracts them from the projected offset
      // points and casts the ray between them.
      screenStart = ctx.mapToViewportLegacy(worldStart);
      screenEnd = ctx.mapToViewportLegacy(worldEnd);

      if (inside || hs.hFactory.getSlip() == Params.OffsetType.Inside)
      {
         doInside(ctx, cl);
      }
      else
      {
         calculateFree(ctx, false, cl);
      }
   }

   /**
    * When true, calculateFree drops handles whose delta is within 0.2 rad of the view direction or
    * its opposite.
    */
   protected boolean ignoreSmallAngles()
   {
      return true;
   }

   protected Vector3Df calculateUp(C3DContext ctx)
   {
      return delta;
   }

   protected void calculateFree(C3DContext ctx, boolean isBuilding, List<Candidate> cl)
   {
      if (isBuilding)
      {
         doInside(ctx, cl);
         return;
      }

      // try free
      final float DEFAULT_LINEAR_ANGLE_LIMIT = 0.2f;
      // Example: a delta pointing straight at the camera gives an angle near 0 and adds no
      // candidate; a delta across the view, near pi/2, passes.
      float angle = ctx.getCamera().getNegatedViewVector().angle(delta);
      if (ignoreSmallAngles() && (angle < DEFAULT_LINEAR_ANGLE_LIMIT || angle > ((float) Math.PI - DEFAULT_LINEAR_ANGLE_LIMIT)))
      {
         return;
      }

      Vector3Df offStart = new Vector3Df();
      Vector3Df poffStart;
      Vector3Df poffEnd = new Vector3Df();
      Vector3Df camPos = new Vector3Df();
      Vector3Df camDir = new Vector3Df();

      // mapped scale of mid start
      ctx.getViewRay(ctx.mapToViewport(LinearInterpolation.interpolate(worldEnd, worldStart, 0.5f, null))
            .getScreenPos(),
            camPos,
            camDir);

      // From here on camPos holds the world offset direction: the cross of the view ray direction
      // and calculateUp, so it is perpendicular to both.
      camDir.cross(calculateUp(ctx), camPos);// get our up vector, not the delta which depends on the selection
      worldStart.add(camPos, offStart);// get the start offset

      poffStart = ctx.mapToViewportLegacy(offStart); // projected
      // poffStart and poffEnd become the screen-space directions of the extension lines at each
      // end, which the ray cast sweeps along.
      poffStart.sub(screenStart, poffStart);
      worldEnd.add(camPos, poffEnd);
      poffEnd = ctx.mapToViewportLegacy(poffEnd);
      poffEnd.sub(screenEnd, poffEnd);

      // form a projected screen vector to offset easily
      Vector3Df ssRay = screenStart.sub(ctx.mapToViewportLegacy(worldStart.add(camPos)));
      // The screen offset is turned 2D-orthogonal and then scaled to the screen space extension
      // length, so the cast line reaches that far beyond each end.
      ssRay.rot2DOrth(1, 2);

      // scale the vector to the screen space extension

      ssRay.mulEq(hs.hFactory.getSSExtension() / ssRay.length());

      Distance.D2Res ray = hs.hFactory.tool.getDistance().fatRayCastNearest(ctx, screenStart.add(ssRay),
            screenEnd.sub(ssRay),
            poffStart,// .normal (they are calculated already)
            poffEnd, hs);

      if (ray == null)
      {
         return;
      }

      // camPos is passed as the offset direction so candidates move along the same axis used for
      // poffStart.
      LHCandidate[] allInsideCandidates = createCandidates(ctx, ray.min, ray.max, ray.hitSoftMin, worldStart,
            camPos, poffStart, screenStart, screenEnd);
      for (int i = 0, l = allInsideCandidates.length; i < l; i++)
      {

         LHCandidate ic = allInsideCandidates[i];
         // Double.MAX_VALUE marks a rejected candidate.
         if (ic.score != Double.MAX_VALUE && ic.isVisible(ctx))
         {
            cl.add(ic);
         }
      }

   }

}
