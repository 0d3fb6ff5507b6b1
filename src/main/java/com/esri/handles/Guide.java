package com.esri.handles;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.GeometryUtilities;
import org.corebounce.math.IntersectionUtilities;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;

/**
 * A guide segment kept both in world space (w*) and on screen (s*), plus the intervals along it
 * that occluders or handles block. The screen values are computed only in the constructor.
 */
public class Guide {
    // start and end points in 3D and 2D.
    public Vector3Df wStart, wEnd, wDelta;// 3D
    public Vector3Df sStart, sEnd, sDelta, sNDelta;// 2D
    // set of interval guides that are occupied by handles
    public List<GuideBlocker> blockers = new ArrayList<GuideBlocker>();
    float sDeltaLen;// 2D
    // guideline offsets in pixels
    public Vector3Df[][] offs = new Vector3Df[2][2];
    // optional plane used to project waypoints
    public ProjPlane plane;

    public float transparency;

    /**
     * Scratch results are static and shared by every Guide, so these methods are not reentrant and
     * must not run on several threads at once.
     */
    private static final IntersectionUtilities.LineLine2DResult tmpLL2DRes0 = new IntersectionUtilities.LineLine2DResult();
    private static final IntersectionUtilities.LineLine2DResult tmpLL2DRes1 = new IntersectionUtilities.LineLine2DResult();

    static final Vector3Df tmpDelta = new Vector3Df();
    static final Vector3Df tmpOrigin = new Vector3Df();
    static final Vector3Df tmpDir = new Vector3Df();
    static final IntersectionUtilities.LineLine3DResult tmpLL3Res = new IntersectionUtilities.LineLine3DResult();

    /**
     * The override makes every projection count as inside, whatever the projection routine would
     * decide.
     */
    static final GeometryUtilities.Projection3DResult tmpProj3DRes = new GeometryUtilities.Projection3DResult() {
        @Override
        public boolean isInside() {
            return true;
        }
    };

    public Guide(C3DContext ctxt, Vector3Df wStart, Vector3Df wEnd, Vector3Df wDelta, ProjPlane plane,
                 float transparency) {
        this.wStart = wStart;
        this.wEnd = wEnd;
        this.plane = plane;
        this.transparency = transparency;
        this.wDelta = wDelta;

        sStart = ctxt.mapToViewportLegacy(this.wStart);
        sEnd = ctxt.mapToViewportLegacy(this.wEnd);
        sDelta = sEnd.sub(sStart);
        sDeltaLen = sDelta.length();
        sNDelta = sDelta.normalize();

        // set up guide offsets
        Vector3Df off = new Vector3Df(sDelta);
        // Rotate the screen direction by 90 degrees, e.g. sDelta (100,0) gives (0,-100), which is
        // then scaled to (0,-30).
        off.set(off.c[1], -off.c[0], 0);
        float r = 30;
        // normalize and scale for radius
        off.mulEq(r / off.length());
        // offs[0] and offs[1] are copies of the guide shifted 30 px to opposite sides, bounding a
        // band around it.
        offs[0][0] = sStart.add(off);
        offs[0][1] = sEnd.add(off);
        off.mulEq(-1);
        offs[1][0] = sStart.add(off);
        offs[1][1] = sEnd.add(off);

    }

    public void DBG(C3DContext ctxt) {
        for (GuideBlocker g : blockers) {
            // Draw each event at wStart + u*wDelta, the point it marks on the 3D guide.
            float u = g.isStart ? g.uStart : g.uEnd;
            Vector3Df wP = new Vector3Df(wDelta);
            wP.mulEq(u);
            wP.add(wStart, wP);
            GpuImage.addSWTDBG3D(ctxt, wP);
        }
        GpuImage.debugPts.add(null);
    }

    // -------------------------------------------------------------------
    // mark the guides with the start and end points
    // -------------------------------------------------------------------

    public void markOccupiedStartEnd(GuideBlocker guideBlocker) {
        // Each interval is stored as a start event and an end event, so sorting gives a sweep that
        // opens and closes it.
        blockers.add(new GuideBlocker(guideBlocker.can, guideBlocker.uStart, guideBlocker.uEnd, -Float.MAX_VALUE,
                true));
        blockers.add(new GuideBlocker(guideBlocker.can, guideBlocker.uStart, guideBlocker.uEnd, -Float.MAX_VALUE,
                false));
    }

    public void fillFromDist2(C3DContext ctxt, Distance dist, float minIntervalDepth) {
        List<Float> intervals = dist.findOccludedIntervals(ctxt, sStart, sEnd, minIntervalDepth);
        // The result is a flat list of screen-space u pairs (start, end, start, end...), so its
        // size must be even.
        assert (intervals.size() % 2 == 0);

        for (int i = 0; i < intervals.size() / 2; i++) {
            // tmpLL3Res is overwritten by the next call, so t1 has to be read in between.
            map2DUTo3D(ctxt, intervals.get(i * 2), tmpLL3Res);
            float uStart = tmpLL3Res.t1;
            map2DUTo3D(ctxt, intervals.get(i * 2 + 1), tmpLL3Res);
            float uEnd = tmpLL3Res.t1;

            // Mapping through perspective can reverse the order, so sort the pair.
            if (uStart > uEnd) {
                float x = uEnd;
                uEnd = uStart;
                uStart = x;
            }

            // give the blockers as coords relative to the guide
            blockers.add(new GuideBlocker(null, uStart, uEnd, -Float.MAX_VALUE, true));
            blockers.add(new GuideBlocker(null, uStart, uEnd, -Float.MAX_VALUE, false));
        }
    }

    public void markOccupied(C3DContext ctxt, Vector3Df occStart, Vector3Df occEnd) {
        float uMinBlocked = -Float.MAX_VALUE;
        float uMaxBlocked = Float.MAX_VALUE;

        // guide vs. blocker
        IntersectionUtilities.lineLine2D(offs[0][0].c, offs[0][1].c, occStart.c, occEnd.c, 1, tmpLL2DRes0);
        IntersectionUtilities.lineLine2D(offs[1][0].c, offs[1][1].c, occStart.c, occEnd.c, 1, tmpLL2DRes1);

        int below = 0;
        int above = 0;

        // A near-parallel crossing (|ub| over 100000) is handled the same as an exact parallel
        // one.
        if (tmpLL2DRes0.type == IntersectionUtilities.LineLine2DResult.Type.PARALLEL
                || tmpLL2DRes0.type == IntersectionUtilities.LineLine2DResult.Type.COINCIDENT
                || tmpLL2DRes1.type == IntersectionUtilities.LineLine2DResult.Type.PARALLEL
                || tmpLL2DRes1.type == IntersectionUtilities.LineLine2DResult.Type.COINCIDENT
                || Math.abs(tmpLL2DRes0.ub) > 100000
                || Math.abs(tmpLL2DRes1.ub) > 100000) {
            // line is parallel so we're (most likely) on the start or end
            // which side?
            float uGuide = sNDelta.dot(occStart.sub(sStart)) / sDeltaLen;

            // sDelta is the unit direction (normalize works in place), so the relative uGuide is
            // scaled back by the length.
            Vector3Df proj = tmpDelta;
            proj.set(sDelta);
            proj.mulEq(uGuide * sDeltaLen);
            proj.add(sStart, proj);

            // 30 px is the same radius as the offset lines, so this tests whether occStart lies
            // inside the band.
            if (proj.distanceSquared(occStart) < 30 * 30) {
                below = 0;
                above = 0;
            } else {
                // hacky - exclude the line
                below = 2;
                above = 2;
            }
        } else {
            // ub < 0 means the crossing is before occStart and ub > 1 means it is past occEnd. The
            // counts say how many band edges the segment itself misses on each side.
            below += tmpLL2DRes0.ub < 0 ? 1 : 0;
            below += tmpLL2DRes1.ub < 0 ? 1 : 0;
            above += tmpLL2DRes0.ub > 1 ? 1 : 0;
            above += tmpLL2DRes1.ub > 1 ? 1 : 0;
        }

        // Each candidate point is folded in with max and min, so uHi ends as the largest point
        // and uLo as the smallest. Both stay at their sentinels if nothing was blocked.
        float uHi = uMinBlocked;
        float uLo = uMaxBlocked;
        if (below == 2 || above == 2) {
            // occluder misses the guide - nothing blocked
        } else if (below == 1 && above == 1) {
            // both ends of the guide segs are on opposite sides - take the overlap
            uHi = Math.max(uHi, tmpLL2DRes0.ua);
            uLo = Math.min(uLo, tmpLL2DRes0.ua);

            uHi = Math.max(uHi, tmpLL2DRes1.ua);
            uLo = Math.min(uLo, tmpLL2DRes1.ua);
        } else if (below == 0 && above == 0) {
            // block the span between the projected occluder end points
            float end = sNDelta.dot(occEnd.sub(sStart)) / sDeltaLen;
            uHi = Math.max(uHi, end);
            uLo = Math.min(uLo, end);

            float start = sNDelta.dot(occStart.sub(sStart)) / sDeltaLen;
            uHi = Math.max(uHi, start);
            uLo = Math.min(uLo, start);
        } else {
            // one guide seg above, one below
            // take the cross which is blocked
            if (tmpLL2DRes0.ub > 0 && tmpLL2DRes0.ub < 1) {
                uHi = Math.max(uHi, tmpLL2DRes0.ua);
                uLo = Math.min(uLo, tmpLL2DRes0.ua);
                Vector3Df off1 = tmpLL2DRes1.ub > 1 ? occEnd : occStart;
                float dist = sNDelta.dot(off1.sub(sStart)) / sDeltaLen;

                uHi = Math.max(uHi, dist);
                uLo = Math.min(uLo, dist);
            } else {
                uHi = Math.max(uHi, tmpLL2DRes1.ua);
                uLo = Math.min(uLo, tmpLL2DRes1.ua);
                Vector3Df off1 = tmpLL2DRes0.ub > 1 ? occEnd : occStart;

                float dist = sNDelta.dot(off1.sub(sStart)) / sDeltaLen;

                uHi = Math.max(uHi, dist);
                uLo = Math.min(uLo, dist);
            }
        }

        // Only branches that blocked something have moved uHi off -Float.MAX_VALUE.
        if (uHi != -Float.MAX_VALUE && uLo != Float.MIN_VALUE) {
            boolean wasIntersect = true;
            // uLo holds the smallest screen point, so it maps to uStart.
            map2DUTo3D(ctxt, uLo, tmpLL3Res);
            float uStart = tmpLL3Res.t1;
            wasIntersect &= tmpLL3Res.type == IntersectionUtilities.LineLine3DResult.Type.NOT_PARALLEL;
            map2DUTo3D(ctxt, uHi, tmpLL3Res);

            float uEnd = tmpLL3Res.t1;
            wasIntersect &= tmpLL3Res.type == IntersectionUtilities.LineLine3DResult.Type.NOT_PARALLEL;

            // wasIntersect is false if a view ray runs parallel to the guide
            if (wasIntersect) {
                // blockers are stored as coords relative to the guide
                blockers.add(new GuideBlocker(null, uStart, uEnd, -Float.MAX_VALUE, true));
                blockers.add(new GuideBlocker(null, uStart, uEnd, -Float.MAX_VALUE, false));
            }
        }
    }

    // -------------------------------------------------------------------
    // map a relative 2D guide coordinate onto the 3D guide line
    // -------------------------------------------------------------------

    private void map2DUTo3D(C3DContext ctxt, float u, IntersectionUtilities.LineLine3DResult result) {
        // get the screen point and its view ray
        Vector3Df screenPt = tmpDelta;
        screenPt.set(sDelta);
        screenPt.mulEq(u * sDeltaLen);
        screenPt.add(sStart, screenPt);

        Vector3Df start = tmpOrigin;
        Vector3Df dir = tmpDir;
        ctxt.getViewRay(UIVector.fromGL(screenPt.c[0], screenPt.c[1]), start, dir);

        // intersect the ray with the 3d guide line
        IntersectionUtilities.lineLine3D(start, dir, wStart, wDelta, result);
    }

    // -------------------------------------------------------------------
    // return the set of occluded intervals
    // -------------------------------------------------------------------

    public List<GuideBlocker> getBlockers() {

        // This returns the live list, so changes made by callers affect this guide.
        return blockers;
    }

    public Vector3Df project3D(Vector3Df p) {
        // project the point onto the guide
        GeometryUtilities.projectOnto3D(p, wStart, wEnd, 0, tmpProj3DRes);
        return new Vector3Df(tmpProj3DRes.x, tmpProj3DRes.y, tmpProj3DRes.z);
    }

    /**
     * mouse is not used. The result is null when there is no plane.
     */
    public Vector3Df project3DWaypoint(Vector3Df mouse, Vector3Df hint) {
        if (plane != null) {
            return plane.project(hint);
        }
        return null;
    }
}
