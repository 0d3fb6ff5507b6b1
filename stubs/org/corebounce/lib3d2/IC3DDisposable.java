// Stand-in for the host's interface of objects that hold GL resources.
package org.corebounce.lib3d2;

import javax.media.opengl.GL4;

public interface IC3DDisposable {
	void dispose(GL4 gl);
}
