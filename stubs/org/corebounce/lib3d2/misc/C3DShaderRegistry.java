// Stand-in for the host's shader registry: one program per render core and name.
package org.corebounce.lib3d2.misc;

import java.util.HashMap;
import java.util.Map;

import org.corebounce.lib3d2.units.C3DRenderCore;

public class C3DShaderRegistry {
	static final Map<C3DRenderCore, Map<String, C3DGLSLProgram>> programs = new HashMap<>();

	public static synchronized C3DGLSLProgram getGLSLProgram(C3DRenderCore core, String name) {
		return programs.computeIfAbsent(core, c -> new HashMap<>()).computeIfAbsent(name, n -> new C3DGLSLProgram());
	}
}
