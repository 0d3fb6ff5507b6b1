// Stand-in for the host's tool framework: registers tools by id, activates them, hands them the mouse.
package org.corebounce.lib3d2.ui.tools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.ui.hid.UIVector;

public class AbstractToolDispatcher<T> {
	/** Modifier keys held during a gesture. */
	public static class Options {
		public boolean alternative, alternative2;

		public boolean isAlternative() { return alternative; }
		public boolean isAlternative2() { return alternative2; }
	}

	final T model;
	final Options options = new Options();
	public ToolCursor toolCursor = ToolCursor.DEFAULT;
	final Map<String, AbstractTool<T>> known = new LinkedHashMap<>(), active = new LinkedHashMap<>();
	AbstractTool<T> dragging;

	public AbstractToolDispatcher(T model) { this.model = model; }
	public T getModel() { return model; }
	public Options getOptions() { return options; }
	public void setToolCursor(ToolCursor c) { toolCursor = c; }

	public void addTool(String id, AbstractTool<T> tool) {
		tool.id = id;
		tool.td = this;
		known.put(id, tool);
	}

	/** The active tool with that id, or null. */
	public AbstractTool<T> getToolById(String id) { return active.get(id); }

	/** Activates (add) or deactivates a registered tool. */
	public void addOrRemoveToolById(String id, boolean add) {
		AbstractTool<T> t = known.get(id);
		if (t == null || add == active.containsKey(id)) return;
		if (add) {
			active.put(id, t);
			t.activate();
		} else {
			active.remove(id);
			t.deactivate();
		}
	}

	public void move(C3DContext ctx, UIVector p) {
		toolCursor = ToolCursor.DEFAULT;
		for (AbstractTool<T> t : new ArrayList<>(active.values())) {
			t.c3dctx = ctx;
			t.move(p);
		}
	}

	/** Gives the press to the first active tool that takes it; that tool gets the drag and the release. */
	public boolean begin(C3DContext ctx, UIVector p) {
		for (AbstractTool<T> t : new ArrayList<>(active.values())) {
			t.c3dctx = ctx;
			if (t.begin(p)) {
				dragging = t;
				return true;
			}
		}
		return false;
	}

	public void drag(C3DContext ctx, UIVector p) {
		if (dragging == null) return;
		dragging.c3dctx = ctx;
		dragging.drag(p);
	}

	public void end(C3DContext ctx, UIVector p) {
		if (dragging == null) return;
		dragging.c3dctx = ctx;
		dragging.end(p);
		dragging = null;
	}
}
