// Stand-in for the host's renderer: render states are kept as immutable maps, draw calls draw nothing.
package com.esri.renderer;

import java.util.HashMap;
import java.util.Map;

import org.corebounce.lib3d2.misc.C3DGLSLProgram;

public interface IRenderer {
	enum BlendFunc { SRC_ALPHA, ONE_MINUS_SRC_ALPHA }
	enum DepthFunc { ALWAYS, LESS, LEQUAL }
	enum Mode { M_WIREFRAME }
	enum PolygonMode { POINT, LINE, FILL }
	enum UnitOff { BLEND, CULL_FACE, DEPTH_TEST }

	interface IImmutableState {
		/** The state a frame starts from. */
		IImmutableState DEFAULT = new State(Map.of());
	}

	/** An immutable state: each setter returns a copy with one more entry. */
	record State(Map<Object, Object> values) implements IImmutableState {
	}

	private static IImmutableState with(IImmutableState s, Object k, Object v) {
		Map<Object, Object> m = new HashMap<>(((State) s).values);
		m.put(k, v);
		return new State(m);
	}

	default IImmutableState setProgram(IImmutableState s, C3DGLSLProgram p) { return with(s, "program", p); }
	default IImmutableState setDepthFunc(IImmutableState s, DepthFunc f) { return with(s, DepthFunc.class, f); }
	default IImmutableState setDepthMask(IImmutableState s, boolean on) { return with(s, "depthMask", on); }
	default IImmutableState setBlendOn(IImmutableState s, BlendFunc src, BlendFunc dst) { return with(s, BlendFunc.class, new BlendFunc[] { src, dst }); }
	default IImmutableState setUnitOff(IImmutableState s, UnitOff u) { return with(s, u, false); }
	default IImmutableState setColorMask(IImmutableState s, boolean r, boolean g, boolean b, boolean a) { return with(s, "colorMask", new boolean[] { r, g, b, a }); }
	default IImmutableState setColor(IImmutableState s, float r, float g, float b, float a) { return setColor(s, new float[] { r, g, b, a }); }
	default IImmutableState setColor(IImmutableState s, float[] rgba) { return with(s, "color", rgba); }
	default IImmutableState setUniforms(IImmutableState s, RendererHelper.ParameterHelper p) { return with(s, "uniforms", p); }
	default IImmutableState setUiMode(IImmutableState s, Mode m) { return with(s, Mode.class, m); }
	default Mode getUiMode(IImmutableState s) { return (Mode) ((State) s).values.get(Mode.class); }
	default void clearDepth(float d) {}
	default void clearNow(boolean color, boolean depth, float r, float g, float b, float a, IImmutableState s) {}
	default void drawCallArrays(IImmutableState s, double[] mv, double[] proj, int mode, int first, int count) {}
	default void drawCallLegacyPRT(IImmutableState s, double[] mv, double[] proj) {}
}
