// Stand-in for the host's model: a layer holding shapes.
package com.procedural.cemodel;

public class CELayer {
	public boolean visible = true;

	public boolean isVisible() { return visible; }
}
