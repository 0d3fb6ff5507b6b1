// Stand-in for the host's frame-buffer object over a frame's size; nothing is rasterised into it.
package org.corebounce.lib3d2.misc;

import org.corebounce.video.RGBA8Frame;

public class C3DGLFrameBufferObject extends C3DGLNamedObject {
	public C3DGLFrameBufferObject(RGBA8Frame frame, int attachments) {}
}
