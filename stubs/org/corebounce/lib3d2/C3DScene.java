// Stand-in for the host's scene: the render core of a model's viewports.
package org.corebounce.lib3d2;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.units.C3DRenderCore;

public class C3DScene extends C3DRenderCore {
	public C3DScene(GL4 gl) {
		super(gl);
	}
}
