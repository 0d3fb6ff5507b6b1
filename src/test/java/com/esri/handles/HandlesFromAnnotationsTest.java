/*
 * Checks how @Handle annotations become handles. Each type in the example's attributes yields its
 * own handle class. A Toggle on a string attribute is logged as an annotation error and gets no
 * handle. A rule with only @Range leaves the tool with no derivation context and no handles.
 */
package com.esri.handles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.cgac.AbstractRuleFileInfo.CGAEntry;
import com.esri.handles.drag.DragHandleType;
import com.esri.handles.linear.LinearHandleType;
import com.esri.handles.rotate.RotHandleType;
import com.esri.handles.toggle.BooleanHandleType;
import com.esri.handles.toggle.ColorHandleType;
import com.esri.handles.toggle.EnumHandleType;
import com.esri.lang.cga.CGABackendInfo.Type;
import com.esri.lang.cga.ast.Annotation;

import example.HandlesExample;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class HandlesFromAnnotationsTest {
	HandlesExample ex;

	@AfterEach
	void off() {
		ex.stop();
	}

	/** What the plug-in's log receives while r runs. */
	public static List<String> logged(Runnable r) {
		List<String> msgs = new ArrayList<>();
		Handler h = new Handler() {
			public void publish(LogRecord l) { msgs.add(l.getMessage()); }
			public void flush() {}
			public void close() {}
		};
		// Listens on the logger named after Activator; the handler is removed in finally, so it
		// collects nothing after r, even when r throws.
		Logger log = Logger.getLogger(Activator.class.getName());
		log.addHandler(h);
		try {
			r.run();
		} finally {
			log.removeHandler(h);
		}
		return msgs;
	}

	@Test
	void oneHandleClassPerTypeAndBadAnnotationLogged() {
		List<CGAEntry> rows = new ArrayList<>(List.of(HandlesExample.attributes()));
		// Inserted first: a Toggle on a STR attribute, which the logged message names by its path.
		rows.add(0, new CGAEntry("bad", Type.STR, "x", new Annotation("@Handle", "shape=Lot type=Toggle")));
		// Construction and start both run inside logged, so a message from either one is caught.
		List<String> log = logged(() -> {
			ex = new HandlesExample(rows.toArray(new CGAEntry[0]));
			ex.start();
		});
		assertTrue(log.contains("Handle annotation error in attribute '/ce/rule/bad'"), log.toString());
		assertNull(ex.handle("bad"));
		Map.of("height", LinearHandleType.class, "angle", RotHandleType.class, "flat", BooleanHandleType.class, "kind", EnumHandleType.class,
			"color", ColorHandleType.class, "offset", DragHandleType.class).forEach((a, c) -> assertEquals(c, ex.handle(a).getClass(), a));
	}

	@Test
	void ruleWithoutHandlesLeavesNoContext() {
		ex = new HandlesExample(new CGAEntry("h", Type.FLOAT, 1.0, new Annotation("@Range", new String[] { "min", "max" }, 0.0, 2.0)));
		ex.start();
		assertNull(ex.tool.getEdc());
		assertTrue(ex.tool.handleFactories.isEmpty());
	}
}
