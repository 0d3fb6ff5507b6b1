/*
 * Tests the handle tool's screen-space distance backends on the example scene. Activating the tool
 * gives a GpuDistance whose content unit joins the scene, is ready after one frame, reads back
 * per-direction strips and occlusion answers, and leaves the scene when the tool stops. A
 * linearDepth prepare error turns it into ZeroDistance. GpuImage's line and inside tests run on a
 * bare 400x400 image, and old() reads a context's oldOcclusionPts map to watch how asked points
 * are swapped in by postrender.
 */
package com.esri.handles;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.HandlesExample;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.media.opengl.GL;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.misc.C3DShaderRegistry;
import org.corebounce.math.Vector3Df;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DistanceTest {
	final HandlesExample ex = new HandlesExample(HandlesExample.attributes());

	@AfterEach
	void off() {
		ex.stop();
	}

	@Test
	void gpuDistanceUnitJoinsTheSceneIsReadyAfterAFrameAndReadsItsStripsAndQueries() throws Exception {
		// The tool is only activated and nothing is selected yet, so the unit exists before any
		// frame but is not ready.
		ex.td.addOrRemoveToolById("handleTool", true);
		GpuDistance d = assertInstanceOf(GpuDistance.class, ex.tool.getDistance());
		GpuImageContentUnit unit = d.handleUnit;
		assertTrue(ex.scene.contentUnits.contains(unit));
		assertFalse(d.isReady(ex.ctx));
		ex.model.getSelectionProvider().setSelection(new StructuredSelection(ex.shape));
		ex.frames(1);
		assertTrue(d.isReady(ex.ctx));
		ex.frames(6); // a strip a frame, read back a frame later, till the placement settles
		GpuImage img = unit.getObjectGI(ex.ctx);
		for (GpuImage.Direction dir : GpuImage.Direction.values()) {
			float[] w = img.getWithLines(dir);
			// There is one value per four columns, so the length is the column count shifted right
			// by two; for example, 800 columns give 200 values.
			assertEquals(img.getColumns(dir) >> 2, w.length);
			float lo = 1, hi = 0;
			for (float f : w) { lo = Math.min(lo, f); hi = Math.max(hi, f); }
			assertTrue(lo < 1 && hi == 1, dir + ": " + lo + ".." + hi); // read back clear (1), with the placed handles' lines drawn in
		}
		assertFalse(ex.placed("height").isEmpty());
		// Forces the first asked point's answer to false; a true after the next frame shows that
		// the query result was written back.
		Map<Vector3Df, Boolean> asked = old(d, ex.ctx);
		Vector3Df k = asked.keySet().iterator().next();
		asked.put(k, false);
		ex.frames(1);
		assertTrue(old(d, ex.ctx).get(k)); // its occlusion query answered: samples passed
		ex.stop();
		assertFalse(ex.scene.contentUnits.contains(unit));
	}

	@Test
	void linearDepthPrepareErrorSwitchesToZeroDistanceWithAWarningAndRestoresTheViewport() {
		ex.start();
		C3DShaderRegistry.getGLSLProgram(ex.scene, "linearDepth").prepareError = true;
		List<String> log = HandlesFromAnnotationsTest.logged(() -> ex.frames(1));
		assertTrue(log.contains("Warning: Graphics card does not support handles"), log.toString());
		int[] viewport = new int[4];
		ex.scene.gl.glGetIntegerv(GL.GL_VIEWPORT, viewport, 0);
		// After the aborted pass, the viewport must again cover the context's full 800x600.
		assertArrayEquals(new int[] { 0, 0, 800, 600 }, viewport);
		assertInstanceOf(ZeroDistance.class, ex.tool.getDistance());
		assertTrue(ex.scene.contentUnits.isEmpty());
		assertFalse(ex.placed("height").isEmpty());
	}

	@Test
	void beforeTheObjectImageNoLineIsInsideAndNothingIsOccluded() {
		ex.td.addOrRemoveToolById("handleTool", true);
		GpuDistance d = (GpuDistance) ex.tool.getDistance();
		Vector3Df a = new Vector3Df(100, 100, 0), b = new Vector3Df(300, 200, 0);
		assertFalse(d.isLineInside(a, b, 2, ex.ctx));
		assertTrue(d.findOccludedIntervals(ex.ctx, a, b, 15).isEmpty());
	}

	@Test
	void imageLinesAndInsideTestsFollowTheirSlopeFourRowsPerValue() {
		GpuImage img = new GpuImage(400, 400);
		// 100 values for 400 rows gives four rows per value, each value a fraction of the
		// 400-pixel width.
		float[] left = new float[100];
		Arrays.fill(left, 1);
		img.setWithLines(GpuImage.Direction.Left, left);
		img.addLine(new Vector3Df(0, -40, 0), new Vector3Df(80, 40, 0), 0); // from above the image: x 40 at row 0
		// The line is x = y + 40: row 0 gives 40/400 = 0.1, and value 10 starts at row 40, which
		// gives 80/400 = 0.2.
		assertEquals(40 / 400f, left[0], 1e-6);
		assertEquals(80 / 400f, left[10], 1e-6);
		Arrays.fill(left, 0.5f); // 200 pixels in on every row
		assertTrue(img.isInside(new Vector3Df(0, 0, 0), new Vector3Df(400, 400, 0), 0)); // the diagonal runs past it
		// This line ends at x 150 and never reaches the 200-pixel edge; the diagonal passes the
		// edge below row 200.
		assertFalse(img.isInside(new Vector3Df(0, 0, 0), new Vector3Df(150, 400, 0), 0));
		assertTrue(img.isInside(new Vector3Df(0, -400, 0), new Vector3Df(300, 400, 0), 0)); // 150 in at row 0
	}

	@Test
	void aCameraCloseEnoughThatTheShapeFillsTheViewIsTooClose() {
		ex.start();
		GpuDistance d = (GpuDistance) ex.tool.getDistance();
		// The new camera stands 7 units in front of the box centre with a 40-degree view.
		assertFalse(d.isTooClose(ex.ctx));
		ex.ctx.getCamera().set(new Vector3Df(5, 5, 12), new Vector3Df(5, 5, 5), 40);
		ex.frames(1);
		assertTrue(d.isTooClose(ex.ctx));
	}

	@SuppressWarnings("unchecked")
	static Map<Vector3Df, Boolean> old(GpuDistance d, C3DContext c) throws ReflectiveOperationException {
		Object s = d.ctx2state.get(c);
		Field f = s.getClass().getDeclaredField("oldOcclusionPts");
		f.setAccessible(true);
		return (Map<Vector3Df, Boolean>) f.get(s);
	}

	@Test
	void occlusionAnswersSwapInOnUnknownPointsOrWhenOver50FewerAreAsked() throws Exception {
		ex.start();
		GpuDistance d = (GpuDistance) ex.tool.getDistance();
		// A separate 80x60 context, so its occlusion state starts empty and holds only the points
		// asked here.
		C3DContext c = new C3DContext(ex.scene, 80, 60, ex.ctx.getCamera());
		Vector3Df p = new Vector3Df(1, 2, 3), q = new Vector3Df(4, 5, 6);
		assertTrue(d.isVisible(c, p));
		for (int i = 0; i < 60; i++) d.isVisible(c, new Vector3Df(i, 0, 0));
		d.postrender(null, c, null, null);
		// p plus the 60 points along x: all 61 asked points became the old map.
		assertEquals(61, old(d, c).size());
		old(d, c).put(p, false); // as its occlusion query answers
		assertFalse(d.isVisible(c, p));
		d.postrender(null, c, null, null); // all known, 60 fewer: swapped, p's answer carried
		assertEquals(Map.of(p, false), old(d, c));
		d.postrender(null, c, null, null); // one fewer: kept
		assertFalse(d.isVisible(c, p));
		assertTrue(d.isVisible(c, q));
		d.postrender(null, c, null, null); // q unknown: swapped
		assertEquals(Map.of(p, false, q, true), old(d, c));
	}
}
