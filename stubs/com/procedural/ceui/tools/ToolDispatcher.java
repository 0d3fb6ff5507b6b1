// Stand-in for the host's tool dispatcher of a model's viewports.
package com.procedural.ceui.tools;

import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;

import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;

public class ToolDispatcher extends AbstractToolDispatcher<CEModel> {
	public ToolDispatcher(CEModel model) { super(model); }

	/** The dispatcher of the current model, or null. */
	public static ToolDispatcher getToolDispatcher() {
		CEModel m = CEModelProvider.getDefault().getCurrentModel();
		return m == null ? null : m.getUI().getToolDispatcher();
	}
}
