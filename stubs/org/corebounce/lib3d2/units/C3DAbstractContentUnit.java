// Stand-in for the host's base of content units (run in a frame's content passes).
package org.corebounce.lib3d2.units;

public abstract class C3DAbstractContentUnit implements IC3DRenderContentUnit {
	protected final C3DRenderCore core;
	public final String name;
	public final RenderContent content;

	protected C3DAbstractContentUnit(C3DRenderCore core, String name, RenderContent content) {
		this.core = core;
		this.name = name;
		this.content = content;
	}
}
