// Stand-in for the host's base of content units (run in a frame's content passes).
package org.corebounce.lib3d2.units;

public abstract class C3DAbstractContentUnit implements IC3DRenderContentUnit {
	protected C3DAbstractContentUnit(C3DRenderCore core, String name, RenderContent content) {}
}
