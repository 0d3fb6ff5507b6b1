// Stand-in for the host's affine 3D handles: their colour state.
package org.corebounce.lib3d2.ui3d;

import com.esri.renderer.IRenderer;
import com.esri.renderer.IRenderer.IImmutableState;

import org.corebounce.lib3d2.C3DColor;

public abstract class UI3DAbstractAffineHandle {
	public static IImmutableState calcColor(IRenderer r, C3DColor c, float alpha, boolean a, boolean b, boolean d, IImmutableState s) {
		return c.iStateColor4(alpha, r, s);
	}
}
