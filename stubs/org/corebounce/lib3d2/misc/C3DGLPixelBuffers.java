// Stand-in for the host's pixel buffers: asynchronous reads of the bound frame buffer, through the GL device.
package org.corebounce.lib3d2.misc;

import java.nio.ByteBuffer;

import javax.media.opengl.GL4;

public class C3DGLPixelBuffers extends C3DGLNamedObject {
	final int width, height;
	final ByteBuffer[] buffers;

	public C3DGLPixelBuffers(int width, int height, int bytesPerPixel, int count) {
		this.width = width;
		this.height = height;
		buffers = new ByteBuffer[count];
		for (int i = 0; i < count; i++) buffers[i] = ByteBuffer.allocate(width * height * bytesPerPixel);
	}

	public void startRead(GL4 gl, int index, int format, int type) {
		buffers[index].clear();
		gl.glReadPixels(0, 0, width, height, format, type, buffers[index]);
	}

	/** Each RGBA pixel decodes to (r * 256 + g) / 65535, so a pixel cleared to white gives 1. */
	public void getResult(GL4 gl, int index, float[] res) {
		ByteBuffer b = buffers[index];
		for (int i = 0; i < res.length && i < width * height; i++)
			res[i] = ((b.get(4 * i) & 0xff) * 256 + (b.get(4 * i + 1) & 0xff)) / 65535f;
	}
}
