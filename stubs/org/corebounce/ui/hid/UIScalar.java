// Stand-in for the host's UI framework: a screen length in SWT points and GL pixels.
package org.corebounce.ui.hid;

public class UIScalar {
	final float swt;

	UIScalar(float swt) { this.swt = swt; }
	public static UIScalar fromSWT(float v) { return new UIScalar(v); }
	public float getGL() { return swt * UIVector.scale; }
}
