// Stand-in for the host's 3D library: something that owns a scene origin (a model).
package org.corebounce.lib3d2.trans;

public interface IC3DOriginProvider {
	C3DOrigin getOrigin();
}
