package com.esri.handles.rotate;

import com.esri.handles.ExtensionLine;
import com.esri.handles.HandleUtils;
import com.esri.handles.linear.LHBase;
import com.esri.handles.linear.LHCandidate;
import com.esri.handles.params.Params;
import com.esri.lang.cga.ast.Annotation;

import java.awt.geom.NoninvertibleTransformException;
import java.util.ArrayList;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.math.Matrix4x4;
import org.corebounce.math.Vector2Df;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.NumberUtilities;

/**
 * Rotation handle candidate: a lever pivoting at worldOffStart about the scope's local x axis,
 * with its angle in degrees as the factory value.
 */
public class RHCandidate extends LHCandidate {

  /**
   * World length matching 50 viewport pixels at worldOffStart, refreshed on every update and
   * reused by calcEndPositionFromStart and the ring hit test.
   */
  float handleLengthWorld;
  public Vector3Df worldHandle;
  public Vector3Df screenHandle;
  public Matrix4x4 handleMat;
  public boolean warningStartNotEnd = false;
  double initialAngle;
  double initialValue;
  boolean dragStart = false;

  public RHCandidate(double score, LHBase base) {
    super(score, base);
  }

  public RHCandidate(double score, LHBase base, Vector3Df worldOffStart, Vector3Df worldOffEnd, Vector3Df screenOffStart, Vector3Df screenOffEnd) {
    super(score, base, worldOffStart, worldOffEnd, screenOffStart, screenOffEnd);
  }

  public RHCandidate(LHBase base, C3DContext context, Vector3Df worldOffStart, Vector3Df screenFrom, Vector3Df screenTo, float value) {
    super(base, context, worldOffStart, screenFrom, screenTo, value);
  }

  public RHCandidate(LHBase base, double t, float opacity, Vector3Df normal, Vector3Df refNormal) {
    super(t, base);
    transparency = opacity;
  }

  @Override
  public void updateImpl(C3DContext context, boolean force, boolean graphicLayerOnly) {
    // Unscaled orientation with its translation overwritten by worldOffStart, so the lever pivots
    // at the offset start and scope scale does not stretch it.
    Matrix4x4 scopeToParams = base.hs.orientScopeToParamsNoScale();
    scopeToParams.m03 = worldOffStart.x();
    scopeToParams.m13 = worldOffStart.y();
    scopeToParams.m23 = worldOffStart.z();

    // Keeps the lever a constant ROT_SCREEN_SIZE pixels on screen, whatever the camera distance.
    handleLengthWorld = context.mapViewportToRenderScale(worldOffStart, RotHandleType.ROT_SCREEN_SIZE);

    //Start->End and End->Start matrix
    setStartEndMats(scopeToParams);

    screenOffEnd = context.mapToViewportLegacy(worldOffEnd);

    handleMat = new Matrix4x4(startMatrix);

    // For Ring, the shown angle is the grab angle plus the wrapped change of value since the drag
    // began, so the ring marker follows the mouse. Before the first drag both fields are 0.
    double shownAngle = (Double) base.hs.hFactory.value;

    if (base.hs.hFactory.params.skin == Params.Terminator.Ring)
      shownAngle = initialAngle + this.angleDifference(shownAngle, initialValue);

    // Degrees to radians, about local x; atan2(z, y) in findValue measures in the same plane.
    handleMat.rotate(shownAngle * Math.PI / 180, 1.0, 0.0, 0.0);

    //Translate handle up
    handleMat.translate(0.0, handleLengthWorld, 0.0);
    // The tip is the local origin carried through handleMat.
    worldHandle = new Vector3Df();
    handleMat.multiply4v(worldHandle, worldHandle);

    screenHandle = new Vector3Df();
    context.mapToViewportLegacy(worldHandle, screenHandle);

    //extension
    if (base.hs.hFactory.params.extensionLines != Params.ExtensionLineType.Off) {
      extensionLines = new ArrayList<>();
      extensionLines.add(new ExtensionLine(worldOffStart, base.worldStart, false, false, true));
    }

    // The base line and the start-to-tip line are both registered so dimension labels avoid them.
    base.hs.hFactory.tool.getDistance().addOccludingDimensionLine(base.screenStart, base.screenEnd, context);
    base.hs.hFactory.tool.getDistance().addOccludingDimensionLine(base.screenStart, screenHandle, context);
  }

  @Override
  public void transparency(C3DContext context, Vector3Df screenMouse, Vector3Df planeNormal, Vector3Df refNormal, Vector3Df normal) {

    //Rotations are defined about the axes, so transparency should route from the plane normal
    if (base.hs.scopeScale.c[ArrayUtilities.maxIndex(base.hs.scopeScale.c)] < base.hs.hFactory.params.minDisplaySize * base.hs.hFactory.params.minDisplaySize)
      transparency = 0;
    else if (normal.equals(refNormal))
      transparency = 1;
    else {
      // World-space view ray through the mouse, from the tool camera.
      Vector3Df ray = new Vector3Df();
      context.getViewRay(UIVector.fromGL(screenMouse.c[0], screenMouse.c[1]), base.hs.hFactory.tool.cameraPos, ray);

      // An angle of 90 degrees means the view ray is perpendicular to the axis, which gives the
      // most visible ring.
      float angle = ray.angle(((RHScope)base).axis); //axis is in world space

      //Angles above 90 degrees are flipped around so that both sides of the axis are treated alike
      if (angle > 1.5707964F)
        angle = 3.1415927F - angle;

      //Fade depending on how far the view ray is from being perpendicular to the axis
      transparency = HandleUtils.angleToTransparency(context, 1.5707964F - angle);
    }

    //Disable drawing if transparency close to zero
    transparency = (transparency < 0.1) ? 0 : 1;
  }

  @Override
  public Vector3Df getLocation() {
    // The base start, not the offset start.
    return base.worldStart;
  }

  @Override
  public Matrix4x4 calcEndPositionFromStart(Matrix4x4 startMatrix) {
    // Needs a prior updateImpl, since handleLengthWorld comes from the last update.
    Matrix4x4 endMat = new Matrix4x4(startMatrix);
    endMat.translate(0.0, handleLengthWorld, 0.0);
    return endMat;
  }

  /* -------------------------------------------------------------------------------------
      Ideally we might find all candidates of an axis, find the min and max total values
      attributed to those candidates and add the added value of this candidate.  To keep
      things relatively straight forward, this issue will be deal with if it occurs.

      \return min max relative angles, or null without a valid range or before the first drag
   -------------------------------------------------------------------------------------*/
  public double[] getRelativeMinMaxAngles() {
    // Returns {start angle, span}, not {min, max}. Example: min -30, max 60, initialValue 10,
    // initialAngle 100 give {60, 90}.
    Annotation.FloatRange floatRange = base.hs.hFactory.floatRange;
    // dragStart is true from begin until the first findValue has captured the initial angle and
    // value.
    if (!floatRange.isValid() || dragStart)
      return null;

    return new double[]{initialAngle + angleDifference(floatRange.min, initialValue), Math.abs(floatRange.max - floatRange.min)};
  }

  /* -------------------------------------------------------------------------------------
      Marks the start of a drag
   -------------------------------------------------------------------------------------*/
  @Override
  public void begin(C3DContext context, AbstractToolDispatcher<?> dispatcher, UIVector mousePos) {
    super.begin(context, dispatcher, mousePos);
    // Makes the next findValue capture the grab angle and the value at grab time.
    dragStart = true;
  }

  /**
   * Static scratch shared by every instance; it is overwritten on each drag and then changed in
   * place by findValue.
   */
  private static final Vector3Df tmpP4 = new Vector3Df();

  /* -------------------------------------------------------------------------------------
      Update while dragging the mouse
   -------------------------------------------------------------------------------------*/
  @Override
  public void drag(C3DContext context, AbstractToolDispatcher<?> dispatcher, UIVector mousePos) {
    //Projected a world vector back into local
    if (!base.hs.hFactory.locked && getPositionOnPlane(context, mousePos, tmpP4, ((RHScope)base).axis)) {
      // Runs only when unlocked and the mouse ray meets the plane normal to the axis.
      base.hs.hFactory.value = findValue(tmpP4);
      base.hs.flushValue(dispatcher.getOptions().isAlternative(), true);
    }
  }

  /**
   * One correction of 360 only, so inputs must differ by at most 540. Example: (350, 10) gives
   * 340, which becomes -20.
   */
  double angleDifference(double angle, double baseAngle) {
    double result = angle - baseAngle;

    //Wrap the difference into [-180, 180]
    if (result > 180)
      result -= 360;

    if (result < -180)
      result += 360;

    return result;
  }

  /**
   * Maps into [0, 360). Example: -30 gives 330, and 725 gives 5.
   */
  double wrapAngle(double angle) {
    return angle - 360 * Math.floor(angle/360);
  }

  @Override
  public Object findValue(Vector3Df projWorld) {
    try {
      // Changes projWorld in place into params space.
      Matrix4x4 inv = base.hs.orientScopeToParams().createInverse(null);
      inv.multiply4v(projWorld, projWorld);

      Annotation.FloatRange floatRange = base.hs.hFactory.floatRange;
      // Angle about local x in degrees; 0 lies along +y and 90 lies along +z.
      double value = Math.atan2(projWorld.c[2], projWorld.c[1]) * 180 / Math.PI;

      if (dragStart) {
        dragStart = false;
        initialAngle = value;
        initialValue = ((Double) base.hs.hFactory.value).floatValue();
      }

      //Snap rotation handles to their base angle
      if (base.hs.hFactory.params.skin == Params.Terminator.Ring)
        value = initialValue + angleDifference(value, initialAngle);

      //Normally, wrap the angle into [0, 360), but keep it unwrapped when the float range
      //itself extends beyond that interval in the same direction
      if (!floatRange.isValid() || (value < 0 && floatRange.min >= 0) || (value > 360 && floatRange.max <= 360))
        value = wrapAngle(value);

      // Clamps to the bound with the smaller wrapped distance and raises the warning. Example:
      // range [0, 90] and value 300 give distances 60 and 150, so the value becomes 0.
      if (floatRange.isValid() && (value < floatRange.min || value > floatRange.max)) {
        double relMin = Math.abs(angleDifference(floatRange.min, value));
        double relMax = Math.abs(angleDifference(floatRange.max, value));

        base.hs.hFactory.warning = true;
        warningStartNotEnd = (relMax < relMin);
        value = warningStartNotEnd ? floatRange.max : floatRange.min;
      }

      return value;
    }
    catch (NoninvertibleTransformException e) {
      // A singular scope matrix yields NumberUtilities.D0 instead of an exception.
      return NumberUtilities.D0;
    }
  }

  @Override
  public float getHoverDist(C3DContext context, AbstractToolDispatcher<?> dispatcher, UIVector mousePos) {
    // Never chosen by hover.
    return Float.MAX_VALUE;
  }

  @Override
  public float getSelectionDist(C3DContext context, AbstractToolDispatcher<?> dispatcher, UIVector mousePos) {

    // For Ring, a hit counts only within a band of CANDIDATE_SCALE pixels around the ring radius.
    // The returned value is the distance from the centre.
    if (base.hs.hFactory.params.skin == Params.Terminator.Ring) {
      Vector3Df closest = new Vector3Df();
      getPositionOnPlane(context, mousePos, closest, ((RHScope)base).axis);
      float dist = closest.distance(worldOffStart);
      float displayOffset = context.mapViewportToRenderScale(worldOffStart, CANDIDATE_SCALE);
      return (dist > handleLengthWorld - displayOffset && dist < handleLengthWorld + displayOffset) ? dist : Float.MAX_VALUE;
    }
    else {
      // For other skins, a hit counts within 25 GL pixels of the lever tip.
      Vector2Df gl = mousePos.getGL();
      float dist = new Vector3Df(gl.x(), gl.y(), 0).distance(screenHandle);
      return (dist < 25) ? dist : Float.MAX_VALUE;
    }
  }

  @Override
  public boolean isVisible(C3DContext context) {
    //Occlusion is disabled - this is the normal use case
    Params params = base.hs.hFactory.params;
    // 1% of the scope's z column.
    Vector3Df delta = base.hs.scopeMatrix.getCol3(2);
    delta.mulEq(0.01f);

    Params.OffsetType ot = base.hs.hFactory.getSlip();
    // Nudging the base start both ways along z counts the handle as visible if either side is.
    if (!params.occlusion || (ot != Params.OffsetType.Scope && ot != Params.OffsetType.Inside))
      return base.hs.hFactory.isVisible(worldOffStart, context);

    //Test the start point offset by +/- delta
    return base.hs.hFactory.isVisible(base.worldStart.add(delta), context) || base.hs.hFactory.isVisible(base.worldStart.sub(delta), context);
  }
}
