// Stand-in for the host's text leaf: fonts measure text as fixed-width; nothing is drawn.
package org.corebounce.lib3d2.leaf;

import org.corebounce.lib3d2.C3DContext;

public class C3DText {
	public enum Size { NORMAL }

	public static FontHandle getFont(Size size) {
		return new FontHandle(7);
	}

	public static class FontHandle {
		final int charWidth;

		FontHandle(int charWidth) {
			this.charWidth = charWidth;
		}

		/** Width in pixels. */
		public int getTextLength(C3DContext ctx, String text, boolean b) {
			return text.length() * charWidth;
		}
	}
}
