// Stand-in for the host's GL objects with names (ids) and their handles.
package org.corebounce.lib3d2.misc;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.IC3DDisposable;

public abstract class C3DGLNamedObject {
	public C3DGLHandle newHandle() {
		return new C3DGLHandle();
	}

	public static class C3DGLHandle implements IC3DDisposable {
		public void directBind(GL4 gl, C3DContext ctx) {}
		public void directUnbind(GL4 gl, C3DContext ctx) {}
		@Override
		public void dispose(GL4 gl) {}
	}
}
