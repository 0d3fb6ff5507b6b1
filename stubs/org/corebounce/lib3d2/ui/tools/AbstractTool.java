// Stand-in for the host's tool framework: base of a viewport tool, driven by its dispatcher.
package org.corebounce.lib3d2.ui.tools;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.ui.hid.ITool;
import org.corebounce.ui.hid.UIVector;

public abstract class AbstractTool<T> implements ITool {
	protected AbstractToolDispatcher<T> td;
	/** The viewport of the current mouse event. */
	protected C3DContext c3dctx;
	String id;

	public String getId() { return id; }
	public void activate() {}
	public void deactivate() {}
	public boolean move(UIVector p) { return false; }
	public boolean begin(UIVector p) { return false; }
	public void drag(UIVector p) {}
	public void end(UIVector p) {}
	protected static void redrawScene(AbstractToolDispatcher<?> td) {}
}
