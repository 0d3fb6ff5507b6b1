// Stand-in for the host's model: the UI side of a model (its tool dispatcher and 3D scene).
package com.procedural.cemodel;

import com.procedural.ceui.tools.ToolDispatcher;

import org.corebounce.lib3d2.C3DScene;

public class CEModelUI {
	final ToolDispatcher toolDispatcher;
	public C3DScene scene;

	public CEModelUI(CEModel model) { toolDispatcher = new ToolDispatcher(model); }
	public ToolDispatcher getToolDispatcher() { return toolDispatcher; }
	public C3DScene getScene() { return scene; }
}
