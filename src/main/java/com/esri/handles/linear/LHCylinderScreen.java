/*
 * Screen variant whose constructor runs the LHScreen setup, then builds cylinder geometry through
 * LHUtils.constructCylinder.
 */
package com.esri.handles.linear;

import org.corebounce.lib3d2.C3DContext;

/** 
 * screen planes are constructed as cylinders
 */
public class LHCylinderScreen extends LHScreen {

  public LHCylinderScreen(LinearHandleType.LinearHandleScope scope, C3DContext context) {
    super(scope);
    LHUtils.constructCylinder(this, context);
  }
}
