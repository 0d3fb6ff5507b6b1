// Stand-in for the host's interface of units that render content in a frame pass.
package org.corebounce.lib3d2.units;

import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DContext;

public interface IC3DRenderContentUnit {
	enum RenderContent { AUX, OVERLAY }

	void renderContent(RenderContent content, GL4 gl, C3DContext ctx, MatricesStack stack, IImmutableState state);
}
