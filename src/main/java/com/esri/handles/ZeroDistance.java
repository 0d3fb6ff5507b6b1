/*
 * A Distance whose every query gives an empty or neutral answer. The tool is always reported as
 * too close, ray casts return a zero range, no line counts as inside the frame, and no occluded
 * intervals are found. The lifecycle and occluder methods do nothing, so no state is kept.
 */
package com.esri.handles;

import com.esri.prt.clients.ce.DerivationContext;
import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;
import com.procedural.cemodel.CEModel;

import java.util.Collections;
import java.util.List;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.Vector3Df;

public class ZeroDistance extends Distance
{

  public ZeroDistance(STNTool tool)
  {
    super(tool);
  }

  @Override
  public void init(CEModel cemodel)
  {
  }

  @Override
  public void dispose()
  {
  }

  @Override
  public boolean isTooClose(C3DContext renderContext)
  {
    // Always true, whatever the render context.
    return true;
  }

  @Override
  public D2Res fatRayCastNearest(C3DContext renderContext, Vector3Df startSS, Vector3Df endSS, Vector3Df scopeRight,
      Vector3Df scopeUp, HandleScope scopeXStretch)
  {
    // Both min and max are set to 0.0 regardless of the ray or scope given.
    final D2Res r = new D2Res();
    r.max = r.min = 0.0;
    return r;
  }

  @Override
  public void setSelection(DerivationContext i_derivationContext)
  {
  }

  @Override
  public void prerender(GL4 gl, C3DContext viewport, MatricesStack matrices, IRenderer.IImmutableState state)
  {
  }

  @Override
  public void addOccludingDimensionLine(Vector3Df i_p1, Vector3Df i_p2, C3DContext renderContext)
  {
  }

  @Override
  public void addOccludingExtensionLine(Vector3Df i_p1, Vector3Df i_p2, C3DContext renderContext)
  {
  }

  @Override
  public boolean isLineInside(Vector3Df begin, Vector3Df end, int frameBorderThickness, C3DContext renderContext)
  {
    // No line ever counts as inside the frame, whatever its endpoints or border thickness.
    return false;
  }

  @Override
  public List<Float> findOccludedIntervals(C3DContext renderContext, Vector3Df startFat, Vector3Df endFat, float minIntervalDepth)
  {
    // Returns the shared immutable empty list, so callers must not add to it.
    return Collections.emptyList();
  }

}
