// Stand-in for the host's base of effect units (run after the content passes of a frame).
package org.corebounce.lib3d2.units;

import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DContext;

public abstract class C3DAbstractEffectUnit {
	protected C3DAbstractEffectUnit(C3DRenderCore host, String name) {}

	public abstract void applyEffect(GL4 gl, C3DContext ctx, MatricesStack stack, IImmutableState state);
	public abstract int numInstances(C3DContext ctx);
	public abstract int numPasses(C3DContext ctx);
	public abstract IC3DRenderContentUnit.RenderContent requestedContent();
	public abstract boolean isActive(C3DContext ctx);
}
