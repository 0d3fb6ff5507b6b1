// Stand-in for the host's RGBA 8-bit frame of a given size; it holds no pixels.
package org.corebounce.video;

public class RGBA8Frame {
	public RGBA8Frame(int width, int height) {}
}
