// Stand-in for the host's GL buffer objects (vertex attributes), drawn nowhere.
package org.corebounce.lib3d2.buffers;

import com.esri.renderer.IRenderer.IImmutableState;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.IC3DDisposable;

/**
 * Looks buffer objects up by type only; the name is ignored, data methods and disposal do nothing,
 * and handles return the given state unchanged.
 */
public class C3DBufferObjects {
	public enum Type { VERTEX }

	final C3DBufferObject[] objects;

	public C3DBufferObjects(String name, C3DBufferObject[] objects) {
		this.objects = objects;
	}

	public C3DBufferObject getBufferObject(Type t) {
		for (C3DBufferObject o : objects)
			if (o.type == t) return o;
		return null;
	}

	public C3DBufferObjectsHandle newHandle() {
		return new C3DBufferObjectsHandle();
	}

	public static class C3DBufferObject {
		final Type type;

		public C3DBufferObject(Type type, int components) {
			this.type = type;
		}

		public void growElements(int n) {}
		public void putFloats(float[] f) {}
		public void setBPosition() {}
	}

	public static class C3DBufferObjectsHandle implements IC3DDisposable {
		public IImmutableState getImmutableState(GL4 gl, C3DContext ctx, IImmutableState s) { return s; }
		@Override
		public void dispose(GL4 gl) {}
	}
}
