/*
 * Parses @Handle annotations for attribute "a" with Params.createNew, from one key=value string or
 * from named parameters. Checks case-insensitive keys and words, the defaults each handle type
 * sets or forces, compass words for align and slip, the axis string with its mirror sign, and
 * translate and color values. Also checks that bad input is logged or skipped while the other keys
 * still apply.
 */
package com.esri.handles.params;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.handles.HandlesFromAnnotationsTest;
import com.esri.handles.params.Params.Axis;
import com.esri.handles.params.Params.Base;
import com.esri.handles.params.Params.ExtensionLineType;
import com.esri.handles.params.Params.HandleType;
import com.esri.handles.params.Params.OffsetType;
import com.esri.handles.params.Params.Repeat;
import com.esri.lang.cga.ast.Annotation;

import java.util.List;

import org.corebounce.math.Vector3Df;
import org.junit.jupiter.api.Test;

class ParamsTest {
	/**
	 * The component of a diagonal unit direction: top-left is (-D, -D, 0), about (-0.707, -0.707,
	 * 0).
	 */
	static final float D = 1f / (float) Math.sqrt(2);

	static Params parse(String s) {
		return Params.createNew(new Annotation("@Handle", s), "a");
	}

	static Params named(String[] names, Object... values) {
		return Params.createNew(new Annotation("@Handle", names, values), "a");
	}

	/**
	 * Alignment as a direction in the screen plane, z always 0.
	 */
	static Vector3Df align(Params p) {
		return new Vector3Df(p.alignDirX, p.alignDirY, 0);
	}

	/** Where the handle's pre-transform puts the point (x, 0, 0). */
	static Vector3Df at(Params p, float x) {
		return p.scopePreTransform.multiply4v(new Vector3Df(x, 0, 0), null);
	}

	@Test
	void singleKeyValueStringOrNamedParameters() {
		// Keys and words are matched without case; a shape without an index, as Lot, comes back as
		// Lot^0.
		Params p = parse("shape=Lot  type=ANGULAR OCCLUSION=no strict=TRUE Axis=x");
		assertEquals("Lot^0", p.shape);
		assertEquals(HandleType.Angular, p.type);
		assertFalse(p.occlusion);
		assertTrue(p.strict);
		assertArrayEquals(Params.DEFAULT_AXES, p.axis);
		assertEquals("Lot^0", named(new String[] { "shape" }, "Lot").shape);
		p = named(new String[] { "shape", "axis", "labels" }, "Lot", "x", false);
		assertEquals("Lot^0", p.shape);
		assertArrayEquals(new Axis[] { Axis.X }, p.axis);
		assertFalse(p.labels);
		// Three names but two values make the parse fail: shape stays null and one error naming
		// the attribute is logged.
		List<String> log = HandlesFromAnnotationsTest.logged(() -> assertNull(named(new String[] { "shape", "axis", "type" }, "Lot", "x").shape));
		assertEquals(List.of("Error parsing handle annotation for attribute 'a'"), log);
	}

	@Test
	void defaultsPerHandleType() {
		Params p = parse("shape=Lot");
		// With no type given, reference, slip, extension lines and repeat default to Edges, Scope,
		// Scope and Chain.
		assertEquals(List.of(Base.Edges, OffsetType.Scope, ExtensionLineType.Scope, Repeat.Chain), List.of(p.reference, p.slip, p.extensionLines, p.repeat));
		for (String t : new String[] { "Toggle", "Selector", "Angular" })
			assertEquals(Base.Center, parse("type=" + t).reference, t);
		p = parse("type=Move extensionLines=Fade repeat=Chain slip=screen");
		// Move forces Origin, Inside, Off and None over the given Fade, Chain and screen; only the
		// Sphere reference below is kept.
		assertEquals(List.of(Base.Origin, OffsetType.Inside, ExtensionLineType.Off, Repeat.None), List.of(p.reference, p.slip, p.extensionLines, p.repeat));
		assertEquals(Base.Sphere, parse("type=Move reference=Sphere").reference);
		assertEquals(OffsetType.Inside, parse("type=Angular").slip);
		// Angular keeps Inside even for slip=screen; only scope is taken.
		assertEquals(OffsetType.Inside, parse("type=Angular slip=screen").slip);
		assertEquals(OffsetType.Scope, parse("type=Angular slip=scope").slip);
	}

	@Test
	void alignAndSlipCompassWords() {
		Params p = parse("align=topLeft");
		// Screen y grows downward here: top is -1 and bottom +1, so topLeft is (-D, -D); the slip
		// direction defaults to the align direction.
		assertEquals(new Vector3Df(-D, -D, 0), align(p));
		assertEquals(align(p), p.getSlipDir());
		// Word order does not matter: LeftBottom is bottom-left.
		assertEquals(new Vector3Df(-D, D, 0), align(parse("align=LeftBottom")));
		assertEquals(new Vector3Df(1, 0, 0), align(parse("align=right")));
		assertEquals(new Vector3Df(0, -1, 0), align(parse("align=top")));
		// A later align=middle leaves the direction from right.
		assertEquals(new Vector3Df(1, 0, 0), align(parse("align=right align=middle")));
		p = parse("align=inside");
		assertEquals(OffsetType.Inside, p.slip);
		assertFalse(p.hasSlipDir());
		// A slip word is an offset type followed by a direction; Screen plus top-right gives (D,
		// -D).
		p = parse("slip=screenTopRight");
		assertEquals(OffsetType.Screen, p.slip);
		assertEquals(new Vector3Df(D, -D, 0), p.getSlipDir());
		p = parse("align=bottom slip=insideLeft");
		assertEquals(new Vector3Df(0, 1, 0), align(p));
		assertEquals(OffsetType.Inside, p.slip);
		assertEquals(new Vector3Df(-1, 0, 0), p.getSlipDir());
		// A direction with no type word gives the Scope type.
		p = parse("slip=Right");
		assertEquals(OffsetType.Scope, p.slip);
		assertEquals(new Vector3Df(1, 0, 0), p.getSlipDir());
	}

	@Test
	void axisTranslateColorSuffixAndBadValues() {
		// '-' mirrors the primary axis (z) inside the unit scope; the translate is added after, unmirrored
		Params p = parse("axis=z-yZ translate={1,2,3}");
		assertArrayEquals(new Axis[] { Axis.Z, Axis.Y, Axis.Z }, p.axis);
		assertTrue(p.isPrimaryAxisNegated);
		// The primary axis z is mirrored in the unit scope: x = 0 goes to z = 1, x = 1 to z = 0,
		// then (1, 2, 3) is added, giving (1, 2, 4) and (1, 2, 3).
		assertEquals(new Vector3Df(1, 2, 4), at(p, 0));
		assertEquals(new Vector3Df(1, 2, 3), at(p, 1));
		p = parse("axis=-y reference=radial");
		// With the radial reference the minus does not negate the axis.
		assertFalse(p.isPrimaryAxisNegated);
		assertEquals(new Vector3Df(0, 1, 0), at(p, 1));
		p = parse("type=Angular axis=-x");
		assertTrue(p.isPrimaryAxisNegated);
		assertEquals(new Vector3Df(0, 0, -1), p.scopePreTransform.multiply4v(new Vector3Df(0, 0, 1), null));
		p = parse("axis=-");
		assertArrayEquals(Params.DEFAULT_AXES, p.axis);
		assertEquals(new Vector3Df(0, 1, 0), at(p, 0));
		// #ff8000 gives red 1, green 0x80/255 = 128/255, blue 0, alpha 1.
		assertArrayEquals(new float[] { 1, 128 / 255f, 0, 1 }, parse("color=#ff8000").color.getColor4f());
		// Four numbers are rejected and the translate stays at zero.
		assertEquals(new Vector3Df(), parse("translate=1,2,3,4").translate);
		// The component that does not parse is logged and left 0; the other two are kept.
		List<String> log = HandlesFromAnnotationsTest.logged(() -> assertEquals(new Vector3Df(1, 0, 3), parse("translate=1,x,3").translate));
		assertEquals(List.of("Couldn't parse annotation x"), log);
		// a value that does not parse is skipped, the others still apply
		p = parse("color=red minDisplaySize=2x shape=Lot^2 valueInterval=0.5");
		// red is not a hex color, so no color is set; 2x is not a number, so minDisplaySize stays
		// 0.
		assertNull(p.color);
		assertEquals(0, p.minDisplaySize);
		assertEquals("Lot^2", p.shape);
		assertEquals(0.5f, p.valueInterval);
		// Without a shape key the shape stays null.
		assertNull(parse("axis=x").shape);
	}
}
