/*
 * Checks handles under local edits. A second Lot subtree with Tile and Floor children is built,
 * and its Tile leaves are selected in a CELocalEdits that also lists each attribute's edit
 * locations. The edits are set on the selection provider before start. The tests check which
 * shape-tree nodes each handle is anchored to, and that a drag writes to the local edits instead
 * of the shape's attribute.
 */
package com.esri.handles;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.esri.cgac.AbstractRuleFileInfo.CGAEntry;
import com.esri.handles.params.Params;
import com.esri.lang.cga.CGABackendInfo.Type;
import com.esri.lang.cga.ast.Annotation;
import com.esri.prt.clients.ce.IShapeTree;
import com.procedural.cemodel.CELocalEdits;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.corebounce.math.Vector3Df;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import example.HandlesExample;

class LocalEditsTest {
	final CGAEntry[] a = HandlesExample.attributes();
	/**
	 * height, width and floorHeight from the example, plus tile on Tile shapes.
	 */
	final HandlesExample ex = new HandlesExample(a[0], a[1], a[7], new CGAEntry("tile", Type.FLOAT, 1.0, new Annotation("@Handle", "shape=Tile axis=y")));
	final CELocalEdits le = new CELocalEdits();

	@AfterEach
	void off() {
		ex.stop();
	}

	Set<Object> at(String attribute) {
		// The shape-tree nodes that the handle's scopes sit on.
		return ex.handle(attribute).scopes.stream().map(s -> s.stn).collect(Collectors.toSet());
	}

	static String name(String attribute) {
		// Property names in the edits carry the Default$ prefix, as the node rule names do.
		return "Default$" + attribute;
	}

	@Test
	void anchorsBySelectedLeafAndSendsDragsToTheLocalEdits() {
		// a second Lot "0;4;" with the selected leaves Tile "0;4;0;" and "0;4;2;" and a Floor "0;4;1;" between them
		IShapeTree.Node lot2 = ex.node(ex.root, "Lot", new Vector3Df(0, 10, 0), new Vector3Df(10, 2, 10));
		IShapeTree.Node tile = ex.node(lot2, "Tile", new Vector3Df(0, 10, 0), new Vector3Df(5, 2, 10));
		IShapeTree.Node floor = ex.node(lot2, "Floor", new Vector3Df(5, 10, 0), new Vector3Df(5, 2, 10));
		IShapeTree.Node tile2 = ex.node(lot2, "Tile", new Vector3Df(5, 10, 5), new Vector3Df(5, 2, 5));
		le.selectedLeafes.add(tile.getTreeKey());
		le.selectedLeafes.add(tile2.getTreeKey());
		for (String n : new String[] { "height", "floorHeight", "tile" })
			le.locations.put(name(n), new HashSet<>(le.selectedLeafes));
		// tile is placed below the selection, which gives it the Inside slip checked below.
		le.belowSelection.add(name("tile"));
		ex.model.getSelectionProvider().localEdits = le;
		ex.start();
		assertEquals(Set.of(tile, tile2), at("tile")); // at the selected leaves
		assertEquals(Set.of(lot2), at("height")); // above them where no child takes it
		assertEquals(Set.of(floor), at("floorHeight")); // the latent Floor closest by tree key
		assertEquals(Set.of(), at("width")); // no edit locations
		assertEquals(Params.OffsetType.Inside, ex.handle("tile").getSlip());
		assertEquals(ex.handle("height").params.slip, ex.handle("height").getSlip());

		Object before = ex.value("height");
		ex.drag("height", 0, -60, 4);
		// The shape's own value is unchanged because the drag went into the local edits.
		assertEquals(before, ex.value("height"));
		List<String> names = le.changes.stream().map(e -> e.getPropertyName()).distinct().toList();
		assertEquals(List.of(name("height"), name("height") + "{merge:true}"), names);
		// 12.0 is the top of height's @Range.
		assertEquals(12.0, le.getValue(name("height")));
		assertEquals(12.0, ex.handle("height").findValue());
	}

	@Test
	void aLatentTakenByAnEarlierChildIsNotAnchoredAboveIt() {
		// a Floor "0;4;" whose first child Floor "0;4;0;" holds the selected Tile, and a second child Floor
		IShapeTree.Node floors = ex.node(ex.root, "Floor", new Vector3Df(0, 10, 0), new Vector3Df(10, 4, 10));
		IShapeTree.Node first = ex.node(floors, "Floor", new Vector3Df(0, 10, 0), new Vector3Df(10, 2, 10));
		IShapeTree.Node tile = ex.node(first, "Tile", new Vector3Df(0, 10, 0), new Vector3Df(10, 2, 10));
		ex.node(floors, "Floor", new Vector3Df(0, 12, 0), new Vector3Df(10, 2, 10));
		le.selectedLeafes.add(tile.getTreeKey());
		le.locations.put(name("floorHeight"), Set.of(tile.getTreeKey()));
		ex.model.getSelectionProvider().localEdits = le;
		ex.start();
		// Only the first child, which holds the selected Tile, and neither the parent Floor nor
		// its second child.
		assertEquals(Set.of(first), at("floorHeight"));
	}
}
