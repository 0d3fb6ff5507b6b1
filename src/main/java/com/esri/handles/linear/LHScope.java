package com.esri.handles.linear;

import com.esri.handles.Candidate;
import com.esri.handles.ClusterResult;
import com.esri.handles.Clusterable;
import com.esri.handles.Distance;
import com.esri.handles.Guide;
import com.esri.handles.HandleUtils;
import com.esri.handles.LODPlaneCluster;
import com.esri.handles.MultiRow;
import com.esri.handles.ProjPlane;
import com.esri.handles.params.Params;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.Matrix4x4;
import org.corebounce.math.Vector3Df;

/**
 * Linear handle that lies on a plane through the scope. Forced-inside handles and the Inside slip type are
 * placed inside the scope instead.
 */
public class LHScope extends LHBase
{
   protected LODPlaneCluster[] globalPlanes;

   public LHScope(LinearHandleType.LinearHandleScope scope)
   {
      super(scope);
   }

   public LHScope(LinearHandleType.LinearHandleScope scope, C3DContext context, int anchor)
   {
      super(scope, context, anchor);
   }

   public LHScope(Clusterable clusterable, final ClusterResult clusterResult)
   {
      super(clusterable.base.hs);
      this.clusterResult = clusterResult;
   }

   public LHScope(LHBase lhBase, final ClusterResult clusterResult)
   {
      super(lhBase);
      this.clusterResult = clusterResult;
   }

   protected LHScope(LHScope other)
   {
      super(other);
   }

   @Override
   public LHBase clone()
   {
      return new LHScope(this);
   }

   @Override
   public void getScore(C3DContext ctx, final boolean forceInside, final Distance distance, List<Candidate> candidateList)
   {
      screenStart = ctx.mapToViewportLegacy(worldStart);
      screenEnd = ctx.mapToViewportLegacy(worldEnd);

      // Inside placement wins whenever either condition holds; plane projection is used only for
      // handles not forced inside and with another slip type.
      if (forceInside || hs.hFactory.getSlip() == Params.OffsetType.Inside)
      {
         // inside candidates
         doInside(ctx, candidateList);
      }
      else
      {
         calculatePlanes(ctx, candidateList);
      }
   }

   /**
    * Keeps the planes whose normal is within 0.1 rad of scope column 1 or 2, in either direction.
    * Column 0 is never tested. The result is stored in globalPlanes, which switches getBestPlane
    * to the cluster branch. Empty input gives an empty array, not null.
    */
   public LODPlaneCluster[] findGlobalPlanes(List<LODPlaneCluster> planes)
   {
      List<LODPlaneCluster> tmpResult = new ArrayList<LODPlaneCluster>();
      final Matrix4x4 scopeMatrixNoScale = hs.orientScopeToParamsNoScale();
      for (LODPlaneCluster lodp : planes)
      {
         //get the angle between this plane's normal and the scope axes
         //only planes (nearly) aligned with one of them are global planes
         for (int i = 1; i <= 2; i++)
         {
            Vector3Df col = scopeMatrixNoScale.getCol3(i);// 1 - 2
            float angle = Math.abs(lodp.normal.angle(col));
            // The upper bound is PI - 0.1, so antiparallel normals also count as aligned.
            if (angle > .1 && (angle < 3.041592741012573))
            {
               continue;
            }
            tmpResult.add(lodp);
            // Stop after the first matching axis so a plane is added at most once.
            break;

         }
      }

      globalPlanes = tmpResult.toArray(new LODPlaneCluster[tmpResult.size()]);
      return globalPlanes;
   }

   private void calculatePlanes(C3DContext ctx, List<Candidate> candidateList)
   {
      Vector3Df offsetDir = new Vector3Df();
      ProjPlane planeToProjectOnto = getBestPlane(ctx, offsetDir);

      if (planeToProjectOnto == null)
      {
         return;
      }

      // first check guides
      int previousSize = candidateList.size();
      tryGuides(ctx, planeToProjectOnto, candidateList);
      // Guides take precedence. Any candidate appended by tryGuides suppresses plane candidates,
      // so tryGuides must only append.
      if (candidateList.size() != previousSize)
      {
         // if we used guides, don't add plane candidates
         return;
      }

      // lets do the evaluation of the plane
      planeEval(ctx, planeToProjectOnto, offsetDir, candidateList);
   }

   /**
    * Without global planes, the plane normal is whichever of scope columns 1 and 2 is closest to
    * the view vector, and offsetDir receives the other column as the offset direction. With global
    * planes, offsetDir is normal x delta.
    */
   protected ProjPlane getBestPlane(C3DContext ctx, Vector3Df offsetDir)
   {
      if (globalPlanes == null)
      {
         final Vector3Df globalViewVector = hs.hFactory.tool.globalViewVector;
         float bestAngle = Float.MAX_VALUE;
         Vector3Df bestNormal = null;
         final Matrix4x4 scopeMatrixNoScale = hs.orientScopeToParamsNoScale();
         for (int i = 1; i <= 2; i++)
         {
            final Vector3Df p = scopeMatrixNoScale.getCol3(i);
            float angle = globalViewVector.angle(p);
            //when using the angle and the dot product explicitly,
            //equal opposite plane orientation produces not the same result.
            //So fold them.
            if (angle > (float) (Math.PI / 2))
               angle = (float) Math.PI - angle;
            // Folded angles lie in [0, PI/2]. The comparison is strict, so a tie keeps column 1.
            if (angle < bestAngle)
            {
               bestAngle = angle;
               bestNormal = p;
               offsetDir.set(scopeMatrixNoScale.getCol3(3 - i));
            }
         }
         return new ProjPlane(bestNormal, worldStart);
      }
      final LODPlaneCluster lodPlane = HandleUtils.findBestPlane(hs.hFactory.tool, globalPlanes, null);
      offsetDir.set(lodPlane.normal.cross(delta));
      return lodPlane.getPlane(worldStart, hs.hFactory.tool.cameraPos, hs.hFactory.tool.worldSpacePadding * 2.0f);
   }

   private void tryGuides(C3DContext ctx, ProjPlane planeToProjectOnto, List<Candidate> cl)
   {
      if (planeToProjectOnto == null)
      {
         return;
      }
      for (Guide g : planeToProjectOnto.guides)
      {
         // only use guides parallel with our delta
         boolean parallel = false;
         // Only the first cluster item's deltas are tested. An empty item set throws from next().
         for (Vector3Df mdelta : ((Clusterable) clusterResult.items.iterator().next()).multiDeltas())
         {
            float angle = mdelta.angle(g.wDelta);
            if (angle < 0.1f || angle > (Math.PI - 0.1f))
            {
               parallel = true;
               break;
            }
         }
         if (!parallel)
            continue;

         int[] intersections = new int[1];
         // find out how many blocker planes we run through
         final List projectOnto = MultiRow.projectOnto(ctx, clusterResult, g.wStart, g.wDelta,
               g.getBlockers(), planeToProjectOnto, intersections);
         if (projectOnto.isEmpty())
         {
            continue;
         }
         // Integer division truncates first. For example, 5 items give 2 - 0.1 = 1.9, so at most 1
         // intersection passes. With fewer than 2 items the limit is negative, and every guide is
         // rejected.
         float maxIntersectionP1 = clusterResult.items.size() / 2 - 0.1f;
         if (intersections[0] > maxIntersectionP1)
         {
            // we are leaking
            continue;// we leak - pick something else
         }

         Vector3Df newStart, newEnd;
         newStart = g.project3D(worldStart);
         newEnd = g.project3D(worldEnd);
         { // project back to view port
            ctx.mapToViewportLegacy(newStart, newStart);
            ctx.mapToViewportLegacy(newEnd, newEnd);
         }
         // The score uses the screen distance between the original start and its projection on the
         // guide.
         final double ret = LHCandidate.basicScore(ctx, this,
               ctx.mapToViewportLegacy(worldStart).distance(newStart), newStart, newEnd);

         // bias
         double b = ret - (projectOnto.size() * 30);

         // Each projected item lowers the score by 30. For example, 3 items subtract 90.
         Candidate candidate = new GuideCandidate(b, this, worldStart, projectOnto, g);

         cl.add(candidate);
      }
   }

   /**
    * Projects the scope ends onto the plane and casts a fat ray between them in screen space.
    * Surviving candidates are appended to cl.
    */
   public void planeEval(C3DContext ctx, ProjPlane planeToProjectOnto, Vector3Df offsetDir, List<Candidate> cl)
   {
      // project scope
      Vector3Df tmpStart = planeToProjectOnto.project(worldStart, planeToProjectOnto.plane.normal);
      Vector3Df tmpEnd = planeToProjectOnto.project(worldEnd, planeToProjectOnto.plane.normal);
      if (tmpStart == null || tmpEnd == null)
      {
         //The Distance.D2Res does not respect the behind, so we have to check it.
         return;
      }
      Vector3Df sStart = ctx.mapToViewportLegacy(tmpStart);
      Vector3Df sEnd = ctx.mapToViewportLegacy(tmpEnd);

      Vector3Df poffStart;
      Vector3Df poffEnd;

      {
         // Screen points of the ends moved by offsetDir. After the subtraction they hold the
         // extension-line directions.
         poffStart = ctx.mapToViewportLegacy(tmpStart.add(offsetDir));
         poffEnd = ctx.mapToViewportLegacy(tmpEnd.add(offsetDir));
         // get dir of the extension lines
         poffStart.sub(sStart, poffStart);// = poffStart - sStart;
         poffEnd.sub(sEnd, poffEnd); // = poffEnd - sEnd;
      }

      Vector3Df ssRay;
      // if it is a point, use a ray from start
      if (sStart.distanceSquared(sEnd) < 0.1)
      {
         // A segment shorter than about 0.3 px has no usable direction, so a ray perpendicular to
         // the offset direction is used instead.
         ssRay = sStart.sub(ctx.mapToViewportLegacy(tmpStart.add(offsetDir)));
         ssRay.rot2DOrth(1, 2);
      }
      else
      {
         ssRay = sEnd.sub(sStart);
      }

      // Scales the ray to getSSExtension pixels. The cast then runs that far past both ends.
      ssRay.mulEq(hs.hFactory.getSSExtension() / ssRay.length());// scale to the screen space extension

      Distance.D2Res ray = hs.hFactory.tool.getDistance().fatRayCastNearest(ctx, sStart.add(ssRay),
            sEnd.sub(ssRay),
            poffStart,// .normal (they are calculated already)
            poffEnd, hs);

      // waypoints of the arms on the plane
      Vector3Df planeEnd = new Vector3Df(tmpEnd);
      Vector3Df planeStart = new Vector3Df(tmpStart);

      if (ray == null)
      {
         return;
      }

      final float fScale = poffStart.length();
      // Padding is divided by the screen length of one offset. For example, padding 10 with length
      // 5 widens min and max by 2 each.
      ray.min -= extraPadding() / fScale;
      ray.max += extraPadding() / fScale;

      double baseEdge = sStart.distance(screenStart);
      // Vicinity bias is 1.5x the screen distance from the projected start to the original start.
      // For example, 20 px adds 30.
      double ppixel = baseEdge * 1.5;
      LHCandidate[] allInsideCandidates = createCandidates(ctx, ray.min, ray.max, ray.hitSoftMin, tmpStart, offsetDir,
            poffStart,
            sStart, sEnd);
      for (int i = 0, l = allInsideCandidates.length; i < l; i++)
      {
         LHCandidate ic = allInsideCandidates[i];
         if (ic.score != Double.MAX_VALUE && ic.isVisible(ctx))
         {
            ic.score += ppixel;// a little bias for vicinity
            ic.armWaypointEnd = planeEnd;
            ic.armWaypointStart = planeStart;
            ic.plane = planeToProjectOnto;
            // Arm waypoints and the plane are already set, but a candidate with no offset start,
            // or one clipped by the plane, is dropped.
            if (ic.worldOffStart == null || planeToProjectOnto.clip(ic.worldOffStart))
               continue;
            cl.add(ic);
         }
      }
   }

   /**
    * Is padding required to push the handle away from the plane?
    * @return amount to pad
    */
   protected double extraPadding()
   {
      return 0.0;
   }
}
