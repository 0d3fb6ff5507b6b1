/*
 * Follows the handle tool through its lifetime on the example: handles are rebuilt after a rule
 * change, the derivation context comes back on relocation and is kept while frozen, and the tool
 * detaches once stopped. Persistence follows a model preference and the dispatcher, and queued
 * value flushes are written in order. dc is the shown shape's derivation context; other belongs to
 * a second source on the same rule file and is used for derivation reports that do not concern the
 * shape.
 */
package com.esri.handles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.prt.clients.ce.CGAListenerRegistry;
import com.esri.prt.clients.ce.DerivationContext;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.cga.CESingleDerivableSource;

import java.util.Set;

import org.corebounce.operations.OperationManager;
import org.corebounce.ui.HoverObjectControl;
import org.corebounce.ui.hid.ITool.PersistenceState;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import example.HandlesExample;

class LifeCycleTest {
	final HandlesExample ex = new HandlesExample(HandlesExample.attributes());
	final DerivationContext dc = ex.shape.getDerivationContext(), other = new CESingleDerivableSource(ex.model, new CELayer(), ex.ruleFile).getDerivationContext();

	@AfterEach
	void off() {
		ex.stop();
	}

	@Test
	void rebuildsRelocatesFreezesAndDetaches() {
		ex.start();
		AHandleType h = ex.handle("height");
		ex.ruleFile.fireChanged(); // marks dirty and asks for a derivation
		// With a derivation report for other only, the handles stay the same objects until a frame
		// has run.
		ex.tool.derivedOnSWTThread(Set.of(other));
		assertSame(h, ex.handle("height"));
		ex.frames(1);
		assertNotSame(h, ex.handle("height"));

		ex.tool.edc = null;
		ex.model.getOrigin().relocate(1, 0, 0);
		assertSame(dc, ex.tool.getEdc());
		// While frozen, clearing the selection does not drop the context.
		STNTool.setFreezeHandles(true);
		ex.model.getSelectionProvider().setSelection(StructuredSelection.EMPTY);
		STNTool.setFreezeHandles(false);
		assertSame(dc, ex.tool.getEdc());

		GpuDistance d = (GpuDistance) ex.tool.getDistance();
		ex.frames(1);
		Object scope = (h = ex.handle("height")).scopes.get(0);
		off(); // disposes the distance; no listener of the tool is told any more
		assertNull(d.handleUnit);
		CGAListenerRegistry.derive(Set.of(dc));
		ex.frames(1);
		// After stop, a derivation and a frame leave the handle's scopes untouched.
		assertSame(scope, h.scopes.get(0));
		ex.ruleFile.fireChanged();
		assertFalse(ex.tool.doSelected);
		HoverObjectControl.instance.mouseEnter(h.row, null, null);
		assertFalse(h.overRideHover);
		HoverObjectControl.instance.mouseExit(null);
		CEModelProvider.getDefault().setCurrentModel(new CEModel());
		assertSame(ex.model, ex.tool.getModel());
		CEModelProvider.getDefault().setCurrentModel(ex.model);
		ex.tool.edc = null;
		ex.model.getOrigin().relocate(0, 0, 0);
		ex.model.getSelectionProvider().setSelection(new StructuredSelection(ex.shape));
		// A stopped tool no longer regains its context through relocation or selection.
		assertNull(ex.tool.getEdc());
	}

	@Test
	void persistenceFollowsPreferenceAndDispatcher() {
		assertTrue(new HandleTool().isPersistent());
		// Setting useHandles to false in the _MODEL_ store turns persistence off.
		ex.model.getStore("_MODEL_").setProperty("useHandles", "false");
		assertFalse(ex.tool.isPersistent());
		ex.tool.setPersistence(PersistenceState.PERSISTENT);
		assertSame(ex.tool, ex.td.getToolById("handleTool"));
		ex.tool.setPersistence(PersistenceState.NOT_PERSISTENT);
		assertNull(ex.td.getToolById("handleTool"));
	}

	@Test
	void flushWhilePendingIsScheduledAndWrittenOnce() {
		ex.start();
		AHandleType h = ex.handle("height");
		String n = h.row.getNameWithStyle();
		int ops = OperationManager.instance.undoStack.size();
		ex.tool.flushValue(ex.shape, n, 5.0, false, false);
		// Only the first flush is written at once; later ones wait, and findValue reports the
		// newest, 7.
		ex.tool.flushValue(ex.shape, n, 6.0, false, false);
		ex.tool.flushValue(ex.shape, n, 7.0, false, false);
		assertEquals(5.0, ex.value("height"));
		assertEquals(7.0, h.findValue());
		// A report for the other source does not release the pending value.
		ex.tool.derivedOnSWTThread(Set.of(other));
		assertEquals(5.0, ex.value("height"));
		ex.frames(3);
		assertEquals(7.0, ex.value("height"));
		// Two operations were recorded, 5 and then 7; the 6 was replaced while pending.
		assertEquals(ops + 2, OperationManager.instance.undoStack.size());
	}
}
