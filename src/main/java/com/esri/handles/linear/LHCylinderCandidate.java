/*
 * Linear handle candidate for cylinder handles: it keeps LHCandidate's constructors, scoring,
 * dragging and occlusion, but replaces the per-update step. Each update first hands the geometry
 * to LHUtils.updateCylinder and then rebuilds the extension lines, which join the offset ends
 * straight to the base ends, with no plane occupancy shifting and no arm waypoints.
 */
package com.esri.handles.linear;

import com.esri.handles.ExtensionLine;
import com.esri.handles.HandleUtils;
import com.esri.handles.params.Params;

import java.util.ArrayList;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.Vector3Df;

public class LHCylinderCandidate extends LHCandidate {

  public LHCylinderCandidate(double score, LHBase base) {
    super(score, base);
  }

  public LHCylinderCandidate(double score, LHBase base, Vector3Df worldOffStart, Vector3Df worldOffEnd, Vector3Df screenOffStart, Vector3Df screenOffEnd) {
    super(score, base, worldOffStart, worldOffEnd, screenOffStart, screenOffEnd);
  }

  public LHCylinderCandidate(LHBase base, C3DContext context, Vector3Df worldOffStart, Vector3Df screenFrom, Vector3Df screenTo, float value) {
    super(base, context, worldOffStart, screenFrom, screenTo, value);
  }

  @Override
  public void updateImpl(C3DContext context, boolean primary, boolean showExternal) {
    LHUtils.updateCylinder(this, context, primary, showExternal);
    doExtensionLinesAndOcclusion(context, showExternal);
  }

  /** draw extension lines and add occluding stuff too */
  protected void doExtensionLinesAndOcclusion(C3DContext context, boolean showExternal) {
    Params.ExtensionLineType elt = base.hs.hFactory.params.extensionLines;
    // A fresh list on every call keeps lines from an earlier update from piling up.
    extensionLines = new ArrayList<ExtensionLine>();
    // Silhouette, Scope and Fade each give exactly two lines; any other type, such as Off, leaves
    // the list empty, so the loop and occlusion below see no extension lines.
    switch (elt) {
      case Silhouette:
      case Scope:
      case Fade:
        boolean fade = elt == Params.ExtensionLineType.Fade;
        extensionLines.add(new ExtensionLine(worldOffStart, base.worldStart, fade, true, true));
        extensionLines.add(new ExtensionLine(worldOffEnd, base.worldEnd, fade, true, true));
        break;
      default:
        break;
    }

    // transform extension lines
    if (elt == Params.ExtensionLineType.Silhouette)
      for (ExtensionLine el : extensionLines) {
        HandleUtils.armToTouch(context, el, base.hs);
      }
    // addOccludingLines itself returns early when a screen offset is null or transparency is at
    // most 0.1.
    if (showExternal) {
      addOccludingLines(context);
    }
  }

}
