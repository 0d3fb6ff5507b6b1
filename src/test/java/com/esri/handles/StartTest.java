/*
 * Starts the plugin, builds the example scene and checks that the scene holds exactly one effect
 * unit, the shared main handle unit, and that inserting through the factory again does not add a
 * second one.
 */
package com.esri.handles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import example.HandlesExample;

import org.corebounce.lib3d2.trans.C3DOrigin;
import org.junit.jupiter.api.Test;

class StartTest {
	@Test
	void pluginStartsAndHandleUnitJoinsModelScenesOnly() {
		Activator a = new Activator();
		assertSame(a, Activator.getDefault());
		HandlesExample ex = new HandlesExample(HandlesExample.attributes());
		assertEquals(1, ex.scene.effectUnits.size());
		assertSame(MainHandleEffectUnit.instance, ex.scene.effectUnits.get(0));
		new MainHandleEffectUnit.MainHandleUnitFactory().insertRenderUnit(ex.scene, () -> new C3DOrigin());
		assertEquals(1, ex.scene.effectUnits.size());
	}
}
