// Stand-in for the host's UI framework: a screen position in SWT points and GL pixels (both y down, GL = SWT * scale).
package org.corebounce.ui.hid;

import org.corebounce.math.Vector2Df;

public class UIVector {
	/** GL pixels per SWT point (the display's zoom). */
	public static float scale = 1;
	final float x, y;

	UIVector(float x, float y) { this.x = x; this.y = y; }
	public static UIVector fromGL(float x, float y) { return new UIVector(x, y); }
	public Vector2Df getGL() { return new Vector2Df(x, y); }
	public UIVector getScreenPos() { return this; }
	public float distanceSWT(UIVector v) { return (float) Math.hypot(x - v.x, y - v.y) / scale; }
	public UIVector sub(UIVector v) { return new UIVector(x - v.x, y - v.y); }
	public UIVector mul(float f) { return new UIVector(x * f, y * f); }
}
