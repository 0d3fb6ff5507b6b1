// Stand-in for the host's 3D utilities: disposing a GL resource holder.
package org.corebounce.lib3d2;

public class C3DUtilities {
	/** Releases the holder (it draws nothing here, so no GL is needed) and returns null for the caller's field. */
	public static <T> T tryDispose(T o) {
		if (o instanceof IC3DDisposable d) d.dispose(null);
		return null;
	}
}
