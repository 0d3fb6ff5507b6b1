// Stand-in for the host's GL device: a GL4 that answers as an empty frame buffer would and draws nothing.
package org.corebounce.lib3d2;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.media.opengl.GL;
import javax.media.opengl.GL4;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.matcher.ElementMatchers;

public class C3DGLDevice implements InvocationHandler {
	final int[] viewport = new int[4];
	final float[] clearColor = new float[4];
	int nextId;

	/** A new device; byte-buddy, not java.lang.reflect.Proxy, whose class init would load gluegen's natives. */
	public static GL4 create() {
		try {
			return (GL4) new ByteBuddy().subclass(Object.class).implement(GL4.class).method(ElementMatchers.isAbstract())
					.intercept(InvocationHandlerAdapter.of(new C3DGLDevice())).make()
					.load(C3DGLDevice.class.getClassLoader()).getLoaded().getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Object invoke(Object gl, Method m, Object[] a) {
		String n = m.getName();
		if (n.equals("glViewport"))
			for (int i = 0; i < 4; i++) viewport[i] = (Integer) a[i];
		else if (n.equals("glClearColor"))
			for (int i = 0; i < 4; i++) clearColor[i] = (Float) a[i];
		else if (n.equals("glGetIntegerv") && (Integer) a[0] == GL.GL_VIEWPORT)
			for (int i = 0; i < 4; i++) put(a, 1, viewport[i], i);
		else if (n.startsWith("glCreate") && m.getReturnType() == int.class)
			return ++nextId;
		else if (n.startsWith("glGen") && a.length > 1)
			for (int i = 0, k = (Integer) a[0]; i < k; i++) put(a, 1, ++nextId, i);
		else if (n.startsWith("glGetQueryObject")) // samples passed (nothing occludes), or result available
			put(a, 2, 1, 0);
		else if (n.equals("glReadPixels") && a[6] instanceof ByteBuffer b) // the cleared buffer
			for (int i = b.position(); i < b.limit(); i++) b.put(i, (byte) Math.round(clearColor[(i - b.position()) % 4] * 255));
		Class<?> t = m.getReturnType();
		return t.isPrimitive() && t != void.class ? Array.get(Array.newInstance(t, 1), 0) : null; // the type's zero
	}

	/** Writes v at index i of the IntBuffer or int[] (plus offset) argument a[k]. */
	private static void put(Object[] a, int k, int v, int i) {
		if (a[k] instanceof IntBuffer b) b.put(b.position() + i, v);
		else if (a[k] instanceof int[] x) x[(Integer) a[k + 1] + i] = v;
	}
}
