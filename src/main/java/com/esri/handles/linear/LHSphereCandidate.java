/*
 * Candidate for sphere handles that builds its arm frame toward the camera and adds extension
 * lines from the offset ends back to the base ends. updateImpl takes the view ray through the
 * midpoint of the offset ends, builds a matrix whose columns are base.delta, the view direction,
 * their cross product and worldOffStart as origin, hands it to setStartEndMats, and then calls
 * doExtensionLinesAndOcclusion.
 */
package com.esri.handles.linear;

import com.esri.handles.ExtensionLine;
import com.esri.handles.HandleUtils;
import com.esri.handles.params.Params;

import java.util.ArrayList;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.Matrix4x4;
import org.corebounce.math.Vector3Df;

public class LHSphereCandidate extends LHCandidate
{

   public LHSphereCandidate(double score, LHBase base)
   {
      super(score, base);
   }

   public LHSphereCandidate(double score, LHBase base, Vector3Df worldOffStart, Vector3Df worldOffEnd, Vector3Df screenOffStart,
         Vector3Df screenOffEnd)
   {
      super(score, base, worldOffStart, worldOffEnd, screenOffStart, screenOffEnd);
   }

   public LHSphereCandidate(LHBase base, C3DContext ctx, Vector3Df worldOffStart, Vector3Df screenFrom, Vector3Df screenTo, float length)
   {
      super(base, ctx, worldOffStart, screenFrom, screenTo, length);
   }

   @Override
   public void updateImpl(C3DContext ctx, boolean primary, boolean showExternal)
   {
      Matrix4x4 mat = new Matrix4x4();

      // sample for forward distance
      Vector3Df camDir = new Vector3Df();
      Vector3Df camPos = new Vector3Df();
      // The midpoint of the two offset ends selects the view ray, so the frame follows the camera
      // at the handle's centre, not at one end.
      Vector3Df point = worldOffEnd.add(worldOffStart);
      point.mulEq(0.5f);
      ctx.getViewRay(ctx.mapToViewport(point).getScreenPos(), camPos, camDir);

      // camDir is normalized before it becomes the frame's second column and before the cross
      // product that gives the third.
      camDir.normalize();
      // get the up - right(fwd) vector
      Vector3Df up = base.delta.cross(camDir, null);

      // create the context matrix
      mat.setColumnFirst(base.delta.x(), base.delta.y(), base.delta.z(), 0, // right (pointing in same dir as the scope has to be for convention)
            camDir.x(), camDir.y(), camDir.z(), 0, // world up(up)
            up.x(), up.y(), up.z(), 0, // mid (fwd)
            worldOffStart.x(), worldOffStart.y(), worldOffStart.z(), 1);

      // set the start arm matrix
      setStartEndMats(mat);
      // showExternal is what decides whether occluding lines are added. The primary argument of
      // this method is not used.
      doExtensionLinesAndOcclusion(ctx, showExternal);
   }

   protected void doExtensionLinesAndOcclusion(C3DContext ctx, boolean showExternal)
   {
      final Params.ExtensionLineType elt = base.hs.hFactory.params.extensionLines;
      boolean fade = false;
      // lines
      this.extensionLines = new ArrayList<ExtensionLine>();
      // Silhouette and Fade fall through into Scope, so all three add the same two lines; fade is
      // true only for Fade, and any other type leaves the list empty.
      switch (elt)
      {
         case Silhouette:
         case Fade:
            fade = elt == Params.ExtensionLineType.Fade;
         case Scope:
            this.extensionLines.add(new ExtensionLine(worldOffStart, base.worldStart,
                  fade, true, true));
            this.extensionLines.add(new ExtensionLine(worldOffEnd, base.worldEnd,
                  fade, true, true));
            break;
         default:
      }

      // Silhouette lines are built first like the others and then each is adjusted by armToTouch
      // against the scope.
      if (elt == Params.ExtensionLineType.Silhouette)
      {
         for (ExtensionLine el : this.extensionLines)
         {
            HandleUtils.armToTouch(ctx, el, base.hs);
         }
      }

      // Occluding lines are added only when showExternal is set, after the extension lines are
      // complete.
      if (showExternal)
         addOccludingLines(ctx);
   }

}
