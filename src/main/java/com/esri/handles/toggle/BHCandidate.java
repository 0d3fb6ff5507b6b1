/*
 * A toggle handle candidate turns a boolean on the handle factory into a click-or-drag control. A
 * plain click, with the pointer moved no more than 10 units from screenOffStart, flips the value
 * in end. A drag sets it from whether the pointer is above or below the start point. Each change
 * goes through base.hs.flushValue. updateImpl places the candidate at worldOffStart with the
 * scope's unscaled orientation. It then rebuilds the extension lines and, when occluded, draws a
 * screen-space marker.
 */
package com.esri.handles.toggle;

import com.esri.handles.ExtensionLine;
import com.esri.handles.HandleUtils;
import com.esri.handles.linear.LHBase;
import com.esri.handles.linear.LHCandidate;
import com.esri.handles.params.Params;

import java.util.ArrayList;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.math.Matrix4x4;
import org.corebounce.math.Vector2Df;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;

public class BHCandidate extends LHCandidate {

    /**
     * Static, so one flag is shared by every BHCandidate. begin clears it, drag sets it once the
     * pointer leaves the click radius, and end reads it to choose between a click and a drag.
     */
    static boolean doingDrag = false;

    public BHCandidate(double score, LHBase base) {
        super(score, base);
    }

    public BHCandidate(double score, LHBase base, Vector3Df worldOffStart, Vector3Df worldOffEnd, Vector3Df screenOffStart, Vector3Df screenOffEnd) {
        super(score, base, worldOffStart, worldOffEnd, screenOffStart, screenOffEnd);
    }

    public BHCandidate(LHBase base, C3DContext context, Vector3Df worldOffStart, Vector3Df screenFrom, Vector3Df screenTo, float value) {
        super(base, context, worldOffStart, screenFrom, screenTo, value);
    }

    @Override
    public Object findValue(Vector3Df pos) {
        // Ignores pos. The candidate always reports the factory's current value.
        return base.hs.hFactory.value;
    }

    /**
     * Start and end are the same position, so updateImpl stores one matrix object in both
     * startMatrix and endMatrix.
     */
    @Override
    public Matrix4x4 calcEndPositionFromStart(Matrix4x4 startMatrix) {
        return startMatrix;
    }

    /**
     * The hover distance is always Float.MAX_VALUE, so this candidate never reports a finite hover
     * distance. Picking uses getSelectionDist instead.
     */
    @Override
    public float getHoverDist(C3DContext ctx, AbstractToolDispatcher<?> dispatcher, UIVector mousePos) {
        return Float.MAX_VALUE;
    }

    @Override
    public void begin(C3DContext ctx, AbstractToolDispatcher<?> dispatcher, UIVector mousePos) {
        super.begin(ctx, dispatcher, mousePos);
        // Reset after super.begin so a new gesture starts as a click until drag proves otherwise.
        doingDrag = false;
    }

    @Override
    public void drag(C3DContext ctx, AbstractToolDispatcher<?> dispatcher, UIVector mousePos) {
        Vector2Df mouseGL = mousePos.getGL();
        // The test uses squared distance against 10 * 10, so the pointer must move more than 10
        // viewport units from screenOffStart. For example, an offset of (6, 8) is exactly 10 and
        // still counts as a click.
        if (new Vector3Df(mouseGL.x(), mouseGL.y(), 0).distanceSquared(screenOffStart) > 10 * 10) {
            doingDrag = true;
            // The new value is true when the pointer's GL y is above the start. For example, start
            // y 100 and mouse y 115 gives true, while mouse y 90 gives false. It is re-evaluated
            // and flushed on every drag event past the threshold.
            base.hs.hFactory.value = mouseGL.y() - screenOffStart.c[1] > 0;
            base.hs.flushValue(dispatcher.getOptions().isAlternative(), true);
        }
    }

    @Override
    public void end(C3DContext ctx, AbstractToolDispatcher<?> dispatcher, UIVector mousePos) {
        // Only a gesture that never passed the drag threshold toggles here. A drag has already
        // flushed its final value.
        if (!doingDrag) {
            clickValue(ctx, dispatcher, mousePos);
            base.hs.flushValue(dispatcher.getOptions().isAlternative(), true);
        }
        super.end(ctx, dispatcher, mousePos);
    }

    protected void clickValue(C3DContext ctx, AbstractToolDispatcher<?> dispatcher, UIVector mousePos) {
        // The unboxing cast needs the value to be a non-null Boolean. Any other type throws
        // ClassCastException, and null throws NullPointerException.
        base.hs.hFactory.value = !(Boolean) base.hs.hFactory.value;
    }

    @Override
    public float getSelectionDist(C3DContext ctx, AbstractToolDispatcher<?> dispatcher, UIVector mousePos) {
        Vector2Df mouseGL = mousePos.getGL();
        float d = new Vector3Df(mouseGL.x(), mouseGL.y(), 0).distance(screenOffEnd);
        // Selectable only within a radius of 23 units of screenOffEnd. A distance of 5 returns 5,
        // while 30 returns Float.MAX_VALUE.
        if (d < 23)
            return d;
        else
            return Float.MAX_VALUE;
    }

    @Override
    public void updateImpl(C3DContext ctx, boolean curHover, boolean occluded) {
        Matrix4x4 mat = base.hs.orientScopeToParamsNoScale();
        // The orientation is kept, but the translation column is replaced so the matrix sits at
        // worldOffStart.
        mat.m03 = worldOffStart.x();
        mat.m13 = worldOffStart.y();
        mat.m23 = worldOffStart.z();
        startMatrix = mat;

        endMatrix = calcEndPositionFromStart(mat);

        doExtensionLinesAndOcclusion(ctx, occluded);

    }

    /**
     * The list is recreated on every call, so lines from an earlier frame never accumulate. With
     * Off it stays empty.
     */
    protected void doExtensionLinesAndOcclusion(C3DContext ctx, boolean occluded) {
        Params.ExtensionLineType ext = base.hs.hFactory.params.extensionLines;
        extensionLines = new ArrayList<>();
        if (ext != Params.ExtensionLineType.Off) {
            boolean fade = ext == Params.ExtensionLineType.Fade;
            // Without an arm waypoint there is one line from worldOffEnd to the base end. With
            // one, the path bends at armWaypointEnd and only the second segment may fade.
            if (armWaypointStart == null) {
                extensionLines.add(new ExtensionLine(worldOffEnd, base.worldEnd, fade, true, true));
            } else {
                extensionLines.add(new ExtensionLine(worldOffEnd, armWaypointEnd, false, true, false));
                extensionLines.add(new ExtensionLine(armWaypointEnd, base.worldEnd, fade, false, true));
            }
        }

        if (ext == Params.ExtensionLineType.Silhouette){
            for (ExtensionLine el : extensionLines) {
                HandleUtils.armToTouch(ctx, el, base.hs);
            }
        }

        // The occlusion marker is drawn in viewport space. It is a line from the base start (or
        // the arm waypoint start) past worldOffEnd, capped by a rectangle.
        if (occluded) {
            Vector3Df from = ctx.mapToViewportLegacy(armWaypointStart == null ? base.worldStart : armWaypointStart);
            Vector3Df to = ctx.mapToViewportLegacy(worldOffEnd);
            Vector3Df d = new Vector3Df(to);
            d.sub(from, d);
            // The two points are less than one unit apart, so the direction is undefined. Straight
            // up is used so the normalisations below never divide by zero.
            if (d.lengthSquared() < 1) {
                d = new Vector3Df(0, 1, 0);
            }

            // lets do a line
            Vector3Df opx = new Vector3Df();
            // The vector is perpendicular to d within the viewport plane. It is scaled to 25,
            // while d is scaled to 30, and 'to' is pushed 30 units further along d.
            opx.set(d.c[1], -d.c[0], 0.0f);
            opx.mulEq(25.0f / d.length());
            d.mulEq(30.0f / d.length());
            to.add(d, to);
            base.hs.hFactory.tool.getDistance().addOccludingExtensionLine(from, to, ctx);

            Vector3Df topx = to.sub(opx);
            Vector3Df tbpx = to.add(opx);

            // The doubled vectors give a rectangle 50 wide and 60 long. Its edges run across at
            // 'to' (to - 25p to to + 25p), back 60 along -d, across 50, and forward 60, ending
            // again at to + 25p. This closes the outline.
            d.mulEq(2);
            opx.mulEq(2);
            base.hs.hFactory.tool.getDistance().addOccludingDimensionLine(topx, tbpx, ctx);
            tbpx.set(topx);
            topx.sub(d, topx);
            base.hs.hFactory.tool.getDistance().addOccludingDimensionLine(topx, tbpx, ctx);
            tbpx.set(topx);
            tbpx.add(opx, tbpx);
            base.hs.hFactory.tool.getDistance().addOccludingDimensionLine(topx, tbpx, ctx);
            topx.set(tbpx);
            tbpx.add(d, tbpx);
            base.hs.hFactory.tool.getDistance().addOccludingDimensionLine(topx, tbpx, ctx);
        }

    }
}
