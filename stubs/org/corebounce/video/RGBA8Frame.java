// Stand-in for the host's RGBA 8-bit frame: its size.
package org.corebounce.video;

public class RGBA8Frame {
	public final int width, height;

	public RGBA8Frame(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
