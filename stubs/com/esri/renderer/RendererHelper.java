// Stand-in for the host's renderer helpers: shader uniforms by name.
package com.esri.renderer;

import java.util.HashMap;

public class RendererHelper {
	public static class ParameterHelper extends HashMap<String, Number> {
		public void uniform1f(String name, float v) { put(name, v); }
		public void uniform1i(String name, int v) { put(name, v); }
	}
}
