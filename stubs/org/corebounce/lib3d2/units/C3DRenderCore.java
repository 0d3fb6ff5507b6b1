// Stand-in for the host's render core: holds the GL device and units, and runs frames.
package org.corebounce.lib3d2.units;

import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.tools.MatricesStack;

import java.util.ArrayList;
import java.util.List;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.units.IC3DRenderContentUnit.RenderContent;
import org.corebounce.threads.Exec;

public class C3DRenderCore {
	public final GL4 gl;
	public final List<C3DAbstractContentUnit> contentUnits = new ArrayList<>();
	public final List<C3DAbstractEffectUnit> effectUnits = new ArrayList<>();

	public C3DRenderCore(GL4 gl) {
		this.gl = gl;
	}

	public void insert(C3DAbstractContentUnit u) { contentUnits.add(u); }
	public void insert(C3DAbstractEffectUnit u) { effectUnits.add(u); }

	public void remove(Object u) {
		contentUnits.remove(u);
		effectUnits.remove(u);
	}

	public boolean isDisposed() { return false; }
	public void requestRedraw() {}
	public void doRedraw(Exec exec) {}

	/** One frame as the host runs it: the content units' AUX pass, then the active effect units. */
	public void render(C3DContext ctx) {
		gl.glViewport(0, 0, ctx.width, ctx.height);
		MatricesStack ms = new MatricesStack(ctx.getMVMatrix(), ctx.getProjectionMatrix());
		IImmutableState s = IImmutableState.DEFAULT;
		for (C3DAbstractContentUnit u : new ArrayList<>(contentUnits)) u.renderContent(RenderContent.AUX, gl, ctx, ms, s);
		for (C3DAbstractEffectUnit u : new ArrayList<>(effectUnits))
			if (u.isActive(ctx)) u.applyEffect(gl, ctx, ms, s);
	}
}
