package com.esri.handles;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.esri.cgac.AbstractRuleFileInfo.CGAEntry;
import com.esri.handles.linear.LHBase;
import com.esri.handles.toggle.ColorHandleType;
import com.esri.lang.cga.CGABackendInfo.Type;
import com.esri.lang.cga.ast.Annotation;

import example.HandlesExample;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The Angular, Toggle, Selector, Color and Move handles, dragged and clicked through the tool dispatcher. */
class HandleTypesTest {
	HandlesExample ex = new HandlesExample(HandlesExample.attributes());

	@AfterEach
	void off() {
		ex.stop();
	}


	/** Drags the attribute's handle onto the screen point of the world point w. */
	Object dragTo(String attr, Vector3Df w) {
		UIVector p = ex.end(attr), s = ex.ctx.mapToViewport(w);
		return ex.drag(attr, s.getGL().x() - p.getGL().x(), s.getGL().y() - p.getGL().y(), 4);
	}

	/** Drags the lever's tip to deg degrees around its pivot (the ring is the plane y = pivot's y; 0 is +z, 90 is +x). */
	double turn(double deg) {
		double t = Math.toRadians(deg);
		return (Double) dragTo("angle", ex.placed("angle").get(0).worldOffStart.add(new Vector3Df(3 * Math.sin(t), 0, 3 * Math.cos(t))));
	}

	void angle(double min, double max) {
		off();
		ex = new HandlesExample(new CGAEntry("angle", Type.FLOAT, 30.0, new Annotation("@Handle", "shape=Lot type=Angular"),
			new Annotation("@Range", new String[] { "min", "max" }, min, max)));
		ex.start();
	}

	static String hsb(float[] c, float dh) {
		return String.format("#%06x", Color.HSBtoRGB(c[0] + dh, c[1], c[2]) & 0xffffff);
	}

	@Test
	void angularDragTurnsTheAngle() {
		ex.start();
		assertEquals(60, turn(60), 0.01);
		assertEquals(15, turn(15), 0.01);
	}

	@Test
	void angularBlockerDepthIsTheLeverStartsDistanceFromThePlane() {
		ex.start();
		LHBase b = ex.placed("angle").get(0).base;
		List<GuideBlocker> blockers = new ArrayList<>();
		b.createClusterable().addBlockersTo(ex.ctx, b.worldStart.add(new Vector3Df(3, -2, 4)), new Vector3Df(0, 1, 0), blockers);
		assertEquals(2, blockers.get(0).depth, 1e-4);
	}

	@Test
	void angleWrapsIntoRangeAndClampsToTheNearerBound() {
		ex.start();
		assertEquals(90, turn(100), 1e-9);
		assertEquals(0, turn(-20), 1e-9); // 340: 20 from 0, 110 from 90
		assertEquals(90, turn(-160), 1e-9); // 200: 160 from 0, 110 from 90
		angle(120, 300);
		assertEquals(260, turn(260), 0.01); // -100, wrapped into [0, 360)
		assertEquals(300, turn(10), 1e-9); // 110 from 120, 70 from 300
		angle(-90, 90);
		assertEquals(-20, turn(-20), 0.01); // a range below 0 keeps it unwrapped
	}

	@Test
	void toggleClickFlipsAndDragSetsByDirection() {
		ex.start();
		assertEquals(false, ex.drag("flat", 0, 0, 0));
		assertEquals(true, ex.drag("flat", 0, 0, 0));
		assertEquals(true, ex.drag("flat", 0, 30, 4)); // down
		assertEquals(false, ex.drag("flat", 0, -30, 4)); // up
		assertEquals(true, ex.drag("flat", 0, -8, 4)); // within 10 pixels: a click
	}

	@Test
	void selectorClickStepsAndDragPicksTheNearestDirection() {
		ex.start(); // house, tower, shed: clockwise from the top
		assertEquals("tower", ex.drag("kind", 0, 0, 0));
		assertEquals("house", ex.drag("kind", 0, -40, 4));
		assertEquals("tower", ex.drag("kind", 40, 0, 4));
	}

	@Test
	void enumIndexWrapsAtTheEnds() {
		ex.start();
		assertEquals("shed", ex.drag("kind", -40, 0, 4)); // index -1
		assertEquals("house", ex.drag("kind", 0, 0, 0)); // past the last
	}

	@Test
	void colorDragSetsTriangleHueAndSwatchClickKeepsIt() {
		ex.start();
		float[] c = Color.RGBtoHSB(0xcc, 0x33, 0x22, null);
		UIVector p = ex.end("color");
		ex.td.move(ex.ctx, p);
		ex.td.begin(ex.ctx, p);
		for (int i = 0; i < 4; i++) // top, right, bottom, left
			ex.td.drag(ex.ctx, UIVector.fromGL(p.getGL().x() + 100 * (float) Math.sin(i * Math.PI / 2), p.getGL().y() - 100 * (float) Math.cos(i * Math.PI / 2)));
		ex.td.end(ex.ctx, p);
		ex.frames(2);
		assertEquals(hsb(c, 0.75f), ex.value("color")); // three quarters of a turn around the triangle, clockwise
		assertEquals(hsb(c, 0.75f), ex.drag("color", 0, 0, 0));
		assertEquals(hsb(new float[] { c[0] + 0.75f, 1, 1 }, 0), ex.drag("color", 0, -45, 1)); // the hue corner
		assertEquals("#ffffff", ex.drag("color", 43, 25, 1));
		assertEquals("#000000", ex.drag("color", -43, 25, 1));
		double a = 3.4 * 0.2; // swatch 2
		Color s = ((ColorHandleType) ex.handle("color")).getSwatches().get(2);
		assertEquals(String.format("#%06x", s.getRGB() & 0xffffff), ex.drag("color", (float) (115 * Math.sin(a)), (float) (-115 * Math.cos(a)), 1));
	}

	/** Drags the Move handle by d along its arrow. */
	double along(float d) {
		Candidate c = ex.placed("offset").get(0);
		Vector3Df v = c.worldOffEnd.sub(c.worldOffStart);
		v.mulEq(d / v.length());
		return (Double) dragTo("offset", c.worldOffEnd.add(v));
	}

	@Test
	void moveDragAddsTheWorldDistanceAndANegatedAxisSubtractsIt() {
		for (int sign : new int[] { 1, -1 }) {
			off();
			ex = new HandlesExample(new CGAEntry("offset", Type.FLOAT, 0.0, new Annotation("@Handle", "shape=Lot type=Move axis=" + (sign > 0 ? "z" : "-z"))));
			ex.start();
			assertEquals(2 * sign, along(2), 1e-3);
			assertEquals(sign, along(-1), 1e-3);
		}
	}
}
