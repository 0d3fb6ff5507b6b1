// Stand-in for the host's procedural runtime client: native rendering of derived geometry (draws nothing).
package com.esri.prt.clients.ce;

import org.corebounce.lib3d2.C3DContext;

public class RenderDomain {
	public static void prtRender(int domain, long[] rHandles, int[] coverage, int count, C3DContext ctx, int program, int programPick, int a, int b, double[] mv, double[] proj, int c, float[] tmp, int d, boolean e, boolean f, int uiMode) {}
}
