// Stand-in for the host's RGBA colour (components 0..1), with its render-state and SWT forms.
package org.corebounce.lib3d2;

import com.esri.renderer.IRenderer;
import com.esri.renderer.IRenderer.IImmutableState;

import org.corebounce.lib3d2.buffers.C3DVboBuilder;
import org.eclipse.swt.graphics.Color;

public class C3DColor {
	public static final C3DColor BLACK = new C3DColor(0f, 0f, 0f, 1f);
	final float r, g, b, a;

	public C3DColor(float r, float g, float b, float a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}

	/** 0..255 components. */
	public C3DColor(int r, int g, int b) {
		this(r / 255f, g / 255f, b / 255f, 1f);
	}

	/** "#RRGGBB" or "#RRGGBBAA". */
	public C3DColor(String hex) {
		this(Integer.parseInt(hex.substring(1, 3), 16) / 255f, Integer.parseInt(hex.substring(3, 5), 16) / 255f,
				Integer.parseInt(hex.substring(5, 7), 16) / 255f, hex.length() > 7 ? Integer.parseInt(hex.substring(7, 9), 16) / 255f : 1f);
	}

	public float getRed() { return r; }
	public float getGreen() { return g; }
	public float getBlue() { return b; }
	public float[] getColor4f() { return new float[] { r, g, b, a }; }

	public IImmutableState iStateColor4(IRenderer renderer, IImmutableState s) {
		return renderer.setColor(s, r, g, b, a);
	}

	/** This colour with the given alpha. */
	public IImmutableState iStateColor4(float alpha, IRenderer renderer, IImmutableState s) {
		return renderer.setColor(s, r, g, b, alpha);
	}

	public void bakeColor(C3DVboBuilder vb) {
		vb.color(r, g, b, a);
	}

	public Color getSWTColor() {
		return new Color(Math.round(r * 255), Math.round(g * 255), Math.round(b * 255));
	}
}
