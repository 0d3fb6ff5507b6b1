/*
 * Checks hovering with the handle tool active. With the mouse over the height handle's end, its
 * row becomes the current hover and the cursor becomes HANDLE; a point in the corner clears both.
 * Entering a row through HoverObjectControl sets overRideHover on that row's handles and on no
 * others.
 */
package com.esri.handles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.corebounce.lib3d2.ui.tools.ToolCursor;
import org.corebounce.ui.HoverObjectControl;
import org.corebounce.ui.hid.UIVector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import example.HandlesExample;

class HoverTest {
	final HandlesExample ex = new HandlesExample(HandlesExample.attributes());
	final HoverObjectControl hover = HoverObjectControl.instance;

	@AfterEach
	void off() {
		ex.stop();
	}

	/**
	 * Each handle's overRideHover must be true exactly when its name equals attribute; null
	 * expects none to be set.
	 */
	void assertHighlighted(String attribute) {
		for (AHandleType h : ex.tool.handleFactories)
			assertEquals(h.row.getName().equals(attribute), h.overRideHover, h.row.getName());
	}

	@Test
	void handleHoverSetsCursorAndRowHoverHighlightsItsHandles() {
		ex.start();
		AHandleType h = ex.handle("height");
		ex.td.move(ex.ctx, ex.end("height"));
		assertSame(h.row, hover.currentHover);
		assertEquals(ToolCursor.HANDLE, ex.td.toolCursor);
		assertHighlighted(null); // a handle's own hover comes with its colour
		ex.td.move(ex.ctx, UIVector.fromGL(2, 2));
		assertNull(hover.currentHover);
		assertEquals(ToolCursor.DEFAULT, ex.td.toolCursor);

		hover.mouseEnter(ex.handle("color").row, null, null);
		assertHighlighted("color");
		hover.mouseExit(null);
		assertHighlighted(null);
	}
}
