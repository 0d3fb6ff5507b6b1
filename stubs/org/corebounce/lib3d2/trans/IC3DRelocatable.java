// Stand-in for the host's 3D library: an object told when the scene origin moves.
package org.corebounce.lib3d2.trans;

public interface IC3DRelocatable {
	void relocate(double abs_x, double abs_y, double abs_z);
}
