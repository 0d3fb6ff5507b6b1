// Stand-in for the host's GLSL program: a named program with a GL id from the device; nothing is compiled.
package org.corebounce.lib3d2.misc;

import javax.media.opengl.GL4;

public class C3DGLSLProgram {
	/** Set to make the program report a failed preparation. */
	public boolean prepareError;
	int glName;

	public boolean hasPrepareError() { return prepareError; }

	public int getGLName(GL4 gl) {
		if (glName == 0) glName = gl.glCreateProgram();
		return glName;
	}
}
