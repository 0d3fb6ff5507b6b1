package com.esri.handles.linear;

import com.esri.handles.Candidate;
import com.esri.handles.ExtensionLine;
import com.esri.handles.HandleUtils;
import com.esri.handles.ProjPlane;
import com.esri.handles.params.Params;

import java.util.ArrayList;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.math.GeometryUtilities;
import org.corebounce.math.IntersectionUtilities;
import org.corebounce.math.LinearInterpolation;
import org.corebounce.math.Matrix4x4;
import org.corebounce.math.Vector2Df;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIScalar;
import org.corebounce.ui.hid.UIVector;

/**
 * A LHCandidate is the actual linear arrow that pokes outside of a LinearHandle.
 *
 */
public class LHCandidate extends Candidate {

  /** screen distance back from the arrow tip at which the selection point of the arrow handle lies */
  protected final UIScalar CANDIDATE_SCALE = UIScalar.fromSWT(15);

  /** projection plane in which this candidate is allowed to point */
  public ProjPlane plane;

  /** a guide to where the elbow joint of the arm should be can be null */
  public Vector3Df armWaypointStart;

  /** a guide to where the elbow joint of the arm should be can be null */
  public Vector3Df armWaypointEnd;
  
  /*
   * tries to remember the drag start offset, to jump to the correct position.
   */
  private static Vector3Df dragStartOffset = null;

  /** construct an initial candidate during construction of the handle (no graphics etc) */
  public LHCandidate(double score, LHBase base) {
    super(score, base);
  }

  /** construct this candidate from given parameters */
  public LHCandidate(double score, LHBase base, Vector3Df worldOffStart, Vector3Df worldOffEnd,
      Vector3Df screenOffStart, Vector3Df screenOffEnd) {
    super(score, base);
    this.worldOffEnd = worldOffEnd;
    this.worldOffStart = worldOffStart;
    this.screenOffStart = screenOffStart;
    this.screenOffEnd = screenOffEnd;
  }

  /** construct this candidate from given parameters */
  public LHCandidate(LHBase base, C3DContext context, Vector3Df worldOffStart, Vector3Df screenFrom,
      Vector3Df screenTo, float value) {
    super(base);
    this.worldOffStart = worldOffStart;
    // The offset arrow always runs parallel to the base and has the same length: start plus the
    // base's end minus start.
    this.worldOffEnd = this.worldOffStart.add(base.worldEnd.sub(base.worldStart));
    this.screenOffStart = context.mapToViewportLegacy(this.worldOffStart);
    this.screenOffEnd = context.mapToViewportLegacy(this.worldOffEnd);
    transparency(context, this.screenOffStart, this.screenOffEnd, this.worldOffStart, this.worldOffEnd);

    // immediately remove available connection lines that are not relevant anymore
    if (transparency < 0.1
        || !(base.hs.hFactory.tool.isHandleDragging()
        || !HandleUtils.outsideViewport(context, this.worldOffEnd)
        || !HandleUtils.outsideViewport(context, this.worldOffStart))) {
      // Nearly transparent candidates, and those with both ends outside the viewport while no
      // handle is dragged, get the worst score (lower wins) and skip all further scoring.
      score = Double.MAX_VALUE;
      return;
    }

    // 3D interface geometry tries to be near stuff
    score = basicScore(context, base, Math.abs(value), this.screenOffStart, this.screenOffEnd);

    // non-default factor ?
    if (Math.abs(base.hs.indirectFactor - 1.0f) > 0.01){
      // One-time penalty when the indirect factor differs from 1 by more than 0.01.
      score += 200; // one time penalty
    }

    // penalize splits that are neither the first nor the last one
    double splitTotal = base.hs.stn.getAttrValueDouble("split.total");
    double splitIndex = base.hs.stn.getAttrValueDouble("split.index");
    // True for any split after the first when there is more than one. With 3 splits only index 1
    // is penalized; 0 and 2 are not.
    boolean isNotFirstSplit = splitTotal > 1.0 && splitIndex != 0.0;
    boolean isLastSplit = splitIndex == (splitTotal - 1);
    
    if (isNotFirstSplit && !isLastSplit) {
      score += 100;
    }
  }

  /**
   * Return a score to weight my closeness vs other handles.
   */
  public static double basicScore(C3DContext context, LHBase base, float value, Vector3Df screenOffStart,
      Vector3Df screenOffEnd) {
    double score = screenOffStart.distance(screenOffEnd);
    // Longer arrows on screen score lower. Value 5 and screen length 100 give 5 - 20 = -15.
    score = Math.abs(value) - score * 0.2;

    if (base.hs.hFactory.hasAlignDir()){
      Vector3Df midSel = LinearInterpolation.interpolate(screenOffStart, screenOffEnd, 0.5f, null);
      Vector2Df viewPortSize = context.getViewport().getSize().getGL();
      Vector3Df center = new Vector3Df(viewPortSize.x()/2,viewPortSize.y()/2,0); 
      midSel = midSel.sub(center);

      // Candidates whose midpoint lies further along the align direction from the viewport centre
      // score lower.
      score -= midSel.dot(base.hs.hFactory.getAlignDir());
     }
     return score;
  }

  /** angle based transparency detection */
  public void transparency(C3DContext context, Vector3Df screenOffStart, Vector3Df screenOffEnd, Vector3Df worldOffStart, Vector3Df worldOffEnd){
    Vector3Df eye = new Vector3Df();
    Vector3Df ray = new Vector3Df();
    context.getViewRay(UIVector.fromGL(screenOffStart.c[0], screenOffStart.c[1]), eye, ray);
    // The view ray is negated so it points back towards the viewer.
    ray.negate(ray);
    // Arrows shorter than minDisplaySize on screen are hidden outright.
    if (screenOffStart.distanceSquared(screenOffEnd) < base.hs.hFactory.params.minDisplaySize * base.hs.hFactory.params.minDisplaySize){
      transparency = 0.0f;
    } else if (worldOffEnd.equals(worldOffStart)){
      // A zero-length world arrow has no direction to take an angle from, so it is kept fully
      // visible.
      transparency = 1.0f;
    } else transparency = HandleUtils.angleToTransparency(context, ray.angle(worldOffEnd.sub(worldOffStart)));

    // Snaps to 0 or 1; no partial transparency is kept.
    transparency = transparency<0.1f?0:1;
  }

  /**
   * Returns the center location of this candidate
   */
  @Override
  public Vector3Df getLocation() {
    return LinearInterpolation.interpolate(base.worldStart, worldOffStart, 0.5f, null);
  }

  /**
   * Update the consumer data<br>
   * extension lines can be null to indicate it is not required anymore
   */
  @Override
  public void updateImpl(C3DContext context, boolean primary, boolean showExternal) {
    this.extensionLines = new ArrayList<ExtensionLine>();
    // Scope orientation without scale, with the translation replaced by the offset start.
    startMatrix = base.hs.orientScopeToParamsNoScale();
    startMatrix.m03 = worldOffStart.x();
    startMatrix.m13 = worldOffStart.y();
    startMatrix.m23 = worldOffStart.z();

    endMatrix = calcEndPositionFromStart(startMatrix);

    // draw lines
    Params.ExtensionLineType elt = base.hs.hFactory.params.extensionLines;

    if (elt != Params.ExtensionLineType.Off) {
      boolean fade = elt == Params.ExtensionLineType.Fade;

      // check if lines are occupied by something else
      Vector3Df tmpVec = new Vector3Df();
      // These alias the candidate's and base's own vectors until an occupied plane forces the
      // copies below.
      Vector3Df tmpWorldEnd = worldOffEnd, tmpWorldStart = worldOffStart, tmpWorldBasePos = base.worldStart, tmpWorldBaseEnd = base.worldEnd;
      if (plane != null) {
        // convert to size
        float mtc = context.mapViewportToRenderScale(base.hs.hFactory.tool.globalBBCen, 3);
        Vector3Df worldBasePos, worldBaseEnd;
        // Waypoints are used only when both are set.
        if (armWaypointEnd != null && armWaypointStart != null) {
          worldBasePos = armWaypointStart;
          worldBaseEnd = armWaypointEnd;
        } else {
          worldBasePos = tmpWorldBasePos;
          worldBaseEnd = tmpWorldBaseEnd;
        }
        if (plane.isOccupied(worldBaseEnd, tmpWorldEnd, worldBasePos, tmpWorldStart, mtc * 0.5f)) {
          tmpWorldEnd = new Vector3Df(tmpWorldEnd);
          tmpWorldStart = new Vector3Df(tmpWorldStart);
          tmpWorldBasePos = new Vector3Df(tmpWorldBasePos);
          tmpWorldBaseEnd = new Vector3Df(tmpWorldBaseEnd);
          // Without both waypoints, the occupancy test must follow the shifted copies of the base
          // points.
          if (armWaypointEnd == null || armWaypointStart == null) {
            worldBasePos = tmpWorldBasePos;
            worldBaseEnd = tmpWorldBaseEnd;
          }

          // direction from the arm end towards the arm start
          worldBasePos.sub(worldBaseEnd, tmpVec);
          
          // shift outward
          tmpVec.mulEq(mtc / tmpVec.length());
          int i = 0;
          do {
            // add new offset
            if(armWaypointEnd != null && armWaypointStart != null){
              // Waypoints are shifted in place, so the move persists past this update.
              armWaypointEnd.sub(tmpVec, armWaypointEnd);
              armWaypointStart.add(tmpVec, armWaypointStart);
            }
            tmpWorldEnd.sub(tmpVec, tmpWorldEnd);
            tmpWorldStart.add(tmpVec, tmpWorldStart);
            tmpWorldBasePos.add(tmpVec, tmpWorldBasePos);
            tmpWorldBaseEnd.sub(tmpVec, tmpWorldBaseEnd);
            i++;
          } while (plane.isOccupied(worldBaseEnd, tmpWorldEnd, worldBasePos, tmpWorldStart, mtc * 0.5f) && i < 20);
        }

        // explicitly don't care about whether this is occupying, but
        // mark line as occupied
        plane.markOccupied(worldBasePos, tmpWorldStart, worldBaseEnd, tmpWorldEnd);
      }

      if (armWaypointEnd == null) {
        // With a waypoint the arm is split in two, and only the segment touching the base can
        // fade.
        extensionLines.add(new ExtensionLine(tmpWorldEnd, tmpWorldBaseEnd, fade, true, true));
      } else {
        extensionLines.add(new ExtensionLine(tmpWorldEnd, armWaypointEnd, false, true, false));
        extensionLines.add(new ExtensionLine(armWaypointEnd, tmpWorldBaseEnd, fade, false, true));
      }

      if (armWaypointStart == null) {
        extensionLines.add(new ExtensionLine(tmpWorldStart, tmpWorldBasePos, fade, true, true));
      } else {
        extensionLines.add(new ExtensionLine(tmpWorldStart, armWaypointStart, false, true, false));
        extensionLines.add(new ExtensionLine(armWaypointStart, tmpWorldBasePos, fade, false, true));
      }
    }

    // initiate lines
    if (elt == Params.ExtensionLineType.Silhouette)
      for (ExtensionLine el : this.extensionLines) {
        HandleUtils.armToTouch(context, el, base.hs);
      }
    if (showExternal)
      addOccludingLines(context);
  }

  /**
   * add any occluding lines for this candidate<br>
   * default implementation is suitable for linear kind of handles
   */
  protected void addOccludingLines(C3DContext context) {

    // Nothing to occlude when screen positions are missing or the candidate is hidden.
    if (screenOffStart == null || screenOffEnd == null || transparency <= 0.1f) {
      return;
    }

    // add arm lines
    Vector3Df ray = screenOffEnd.sub(screenOffStart);
    // Trims 10 screen units off each end of the dimension line.
    ray.mulEq(10 / ray.length());
    base.hs.hFactory.tool.getDistance().addOccludingDimensionLine(screenOffStart.add(ray), screenOffEnd.sub(ray), context);

    for (ExtensionLine el : extensionLines) {
      if (el == null)
        continue;
      base.hs.hFactory.tool.getDistance().addOccludingExtensionLine(context.mapToViewportLegacy(el.start),
          context.mapToViewportLegacy(el.end), context);
    }

    // add head line
    base.hs.hFactory.tool.getDistance().addOccludingExtensionLine(screenOffStart.add(ray), screenOffEnd.sub(ray), context);
  }

  @Override
  public void begin(C3DContext context, AbstractToolDispatcher<?> td, UIVector point) {
    super.begin(context, td, point);
    Vector2Df point2 = point.getGL();
    // Static, so one offset is shared by all candidates and kept until the next begin.
    dragStartOffset = new Vector3Df(point2.x(), point2.y(), 0.0f);
    // The grab offset is measured from whichever screen end is nearer the click; ties use the
    // start.
    boolean endNearer = screenOffStart.distanceSquared(dragStartOffset) > screenOffEnd.distanceSquared(dragStartOffset);
    dragStartOffset.sub((endNearer)?screenOffEnd:screenOffStart, dragStartOffset);
  }

  /**
   * Callback to drag the handle using the given tool<br>
   * The begin to drag has already been fired to the base just before this call<br>
   * Default implementation just re-intersect the lines
   */
  @Override
  public void drag(C3DContext context, AbstractToolDispatcher<?> td, UIVector point) {
    if (base.hs.hFactory.locked){
      return;
    }
    if (dragStartOffset != null){
      // Keeps the grabbed point under the pointer rather than snapping the end to it.
      point = point.sub(UIVector.fromGL(dragStartOffset.c[0], dragStartOffset.c[1])); /// do not jump back to start
    }
    // The result lands in the shared HandleUtils.tmpLineLine3DRes, which findValue reads just
    // below.
    intersect(context, worldOffStart, point);

    // set value
    double oldVal = ((Double)base.hs.hFactory.value).floatValue();
    base.hs.hFactory.value = findValue(HandleUtils.tmpLineLine3DRes.p0);
    base.hs.flushValue(td.getOptions().isAlternative(), true);

    // diameter ? need to correct the center as well
    if (isDiam()) {
      double newDiam = (Double)base.hs.hFactory.value;
      if (newDiam > 0) {
        // The start moves back by half the change so the centre stays put. Diameter 4 to 6 gives
        // half = -1.
        float half = (float)-((newDiam - oldVal) * 0.5);
        Vector3Df tmpVec = new Vector3Df(base.delta);
        tmpVec.mulEq(half);
        worldOffStart.add(tmpVec, worldOffStart);
      }
    }
  }

  /** store the intersection of the line */
  protected void intersect(C3DContext context, Vector3Df worldOffStart, UIVector point) {
    Vector3Df eye = new Vector3Df();
    Vector3Df ray = new Vector3Df();
    context.getViewRay(point, eye, ray);
    // Column 0 is the arrow direction. startMatrix must already have been set by updateImpl.
    Vector3Df newScopeDir = startMatrix.getCol3(0);

    // it's just a question where the ray is geometrically closest to this candidate's
    // direction
    IntersectionUtilities.lineLine3D(worldOffStart, newScopeDir, eye, ray, HandleUtils.tmpLineLine3DRes);
  }

  /** returns true if this is a diameter arrow handle, which draws a full symmetric step arrow handle */
  public boolean isDiam() {
    return base.hs.hFactory.params.skin.isDiameter;
  }

  @Override
  public Object findValue(Vector3Df pos) {
    Vector3Df scopeDir = startMatrix.getCol3(0);
    Vector3Df tmpVec;
    // diameter means that the start is actually the center
    if (isDiam()) {
      // For diameters, distance is measured from the midpoint.
      tmpVec = pos.sub(LinearInterpolation.interpolate(worldOffStart, worldOffEnd, 0.5f, null));
    } else {
      tmpVec = pos.sub(worldOffStart);
    }
    // An infinite indirect factor is treated as 1.
    float val = tmpVec.dot(scopeDir) / (Float.isInfinite(base.hs.indirectFactor) ? 1.0f : base.hs.indirectFactor);
    // A negative scale on the primary axis flips the sign.
    if (base.hs.scopeScale.c[base.hs.hFactory.params.getPrimaryAxis().ordinal()] < 0)
      val = -val;

    // now account for rounding based on the parameters
    Params params = base.hs.hFactory.params;
    if (params.valueInterval != 0) {
      // Interval 0.5 turns 1.3 into 1.5.
      val = Math.round(val / params.valueInterval) * params.valueInterval;
    }

    // simply double as required for diameter
    if (isDiam())
      val = Math.abs(val) * 2;

    // Clamped at 0.
    return (double) Math.max(0, val); // this is a lengthDir and doesn't accept negative values
  }

  @Override
  public Matrix4x4 calcEndPositionFromStart(Matrix4x4 start) {
    Matrix4x4 m = new Matrix4x4(start);
    // An infinite display factor collapses the end onto the start.
    float factor = (Float.isInfinite(this.base.hs.indirectDisplayFactor) ? 0.0f
        : this.base.hs.indirectDisplayFactor);
    int dir = this.base.hs.scopeScale.c[this.base.hs.hFactory.params.getPrimaryAxis().ordinal()] > 0 ? 1 : -1;
    // Value 2, factor 1.5 and dir -1 translate by -3 along local x.
    m.translate((Double) this.base.hs.hFactory.value * factor * (float) dir, 0.0, 0.0);
    return m;
  }

  @Override
  public float getHoverDist(C3DContext context, AbstractToolDispatcher<?> td, UIVector point) {
    Vector2Df p = point.getGL();
    GeometryUtilities.projectOnto3D(new Vector3Df(p.x(),p.y(), 0.0f), context.mapToViewportLegacy(worldOffStart),
        context.mapToViewportLegacy(worldOffEnd), 0, HandleUtils.tmpProj3DRes);
    float dist = HandleUtils.tmpProj3DRes.distance;
    // Hover counts only within 10 screen units.
    return dist < 10 ? dist : Float.MAX_VALUE;
  }

  @Override
  public float getSelectionDist(C3DContext context, AbstractToolDispatcher<?> td, UIVector point) {
    // do not let the cost vary amongst different length vectors
    // because a longer one is not necessarily more important
    Vector3Df diff = screenOffEnd.sub(screenOffStart);
    Vector2Df p = point.getGL();
    Vector3Df curr = new Vector3Df(p.x(), p.y(), 0.0f);

    float score;
    if (diff.lengthSquared() == 0) {
      score = curr.distance(screenOffEnd);
    } else {
      // Measures from a fixed CANDIDATE_SCALE back from the tip, so arrow length does not affect
      // ranking.
      diff.mulEq(CANDIDATE_SCALE.getGL() / diff.length());
      score = curr.distance(screenOffEnd.sub(diff));
    }

    // rank diameter handles by mid point
    if (isDiam()) {
      // Diameter arrows can also be picked the same distance in from the start.
      float diamScore = curr.distance(screenOffStart.add(diff));
      if (diamScore < score)
        score = diamScore;
    }

    // Points further away than 25 do not select.
    return score < 25.0f ? score : Float.MAX_VALUE;
  }

  /** projects the offset start of my candidate onto another pointer */
  public void projectOffsetLocationOnto(LHCandidate other) {
    // convert location to dragging site
    GeometryUtilities.projectOnto3D(other.base.worldStart, worldOffStart, worldOffEnd, 0, HandleUtils.tmpProj3DRes);
    // Writes into the other candidate, keeping its base direction and length.
    other.worldOffStart = new Vector3Df(HandleUtils.tmpProj3DRes.x, HandleUtils.tmpProj3DRes.y, HandleUtils.tmpProj3DRes.z);
    other.worldOffEnd = other.worldOffStart.add(other.base.worldEnd.sub(other.base.worldStart));
  }
}
