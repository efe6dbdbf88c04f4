/*
 * Tests street layers as graphs of crossings and streets. Streets are built, neighbours ordered,
 * straight continuations found, and curve handles, angles, boxes and box hits checked after a node
 * moves. A street is copied with its end nodes and its attributes, and the graph is saved and
 * loaded. Removed streets take their dead-end nodes with them into detached, and crossings align
 * to terrain below.
 */
package com.talmetra.cemodel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.talmetra.cemodel.HandedInLayers.Crossing;
import com.talmetra.cemodel.HandedInLayers.Street;
import com.talmetra.cemodel.HandedInLayers.StreetLayer;
import com.talmetra.cemodel.example.HostExample;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.IC3DSampler;
import org.corebounce.lib3d2.IHeightmapAlignable;
import org.corebounce.math.Vector3Df;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreetGraphTest {

	@Test
	void streetGraphIsBuiltMovedAndRead() {
		CEModel model = HostExample.newScene("Streets");
		StreetLayer layer = HandedInLayers.addLayer(model, StreetLayer.class);
		// a at the origin, b and d 10 and 20 along x, c at x 10 and z 10, so three streets meet at
		// b.
		Crossing a = new Crossing(model, 0, 0, 0), b = new Crossing(model, 10, 0, 0), c = new Crossing(model, 10, 0, 10), d = new Crossing(model, 20, 0, 0);
		Street ab = new Street(model, a, b), bc = new Street(model, b, c), bd = new Street(model, b, d);
		bc.setCurveHandleSmooth(true);
		bc.setCurveHandleFree(new Vector3Df(0, 0, 5), false);
		layer.modify(List.of(ab, bc, bd), null, false);

		assertEquals(Set.of(a, b, c, d), layer.getNodes());
		assertEquals(List.of(bc, bd, ab), layer.getGraphContext()._getNode2Seg().get(b)); // by falling angle of the handle at b
		// bd continues ab along the x axis at b, while bc turns off at a right angle, outside the
		// 0.1 tolerance.
		assertEquals(Set.of(ab, bd), GraphUtilities.findContinuousEdges(List.of(ab), new ArrayList<>(List.of(layer)), 0.1f)); // straight on
		assertArrayEquals(new float[] { 0, 0, 0.33f }, bc.getCurveHandle(null, true).c, 1e-6f); // smooth: along the edge

		c.updateVertices(new float[] { 0, 0, 10 }, 0); // c moves over a
		// Worked: from b at (10, 0, 0), the vector to a is (-10, 0, 0) and to c is (-10, 0, 10),
		// which is 45 degrees apart.
		assertEquals(Math.PI / 4, GraphUtilities.getNodeAngle(ab, bc), 1e-6);
		// bc now runs from b (10, 0, 0) to c (0, 0, 10).
		assertArrayEquals(new float[] { 0, 0, 0, 10, 0, 10 }, bc.getBoundingBox().ext);

		float[] box = { .25f, 0, 0, 0, 0, .25f, 0, 0, 0, 0, .25f, 0, -1, 0, -1, 1 }; // to the unit box of x, z in [0, 8]
		List<IC3DIntersectableObject> hits = new ArrayList<>();
		for (Street e : List.of(ab, bc, bd))
			e.getIntersection(null, box, IC3DIntersectableObject.IntersectionMode.INTERSECTS_OBJECT, hits);
		for (Crossing n : List.of(a, b, c, d))
			n.getIntersection(null, box, IC3DIntersectableObject.IntersectionMode.INTERSECTS_OBJECT, hits);
		// Edges are tested before nodes. ab crosses x 0 to 8 and bc passes through the box, while
		// bd starts at x 10. Among the nodes, only a lies inside; b is at x 10 and c at z 10.
		assertEquals(List.of(ab, bc, a), hits);
	}

	@Test
	void streetGraphIsCopiedSavedAndLoaded(@TempDir Path dir) throws Exception {
		CEModel model = HostExample.newScene("Streets");
		StreetLayer layer = HandedInLayers.addLayer(model, StreetLayer.class);
		Crossing a = new Crossing(model, 0, 0, 0), b = new Crossing(model, 10, 0, 0), c = new Crossing(model, 10, 0, 10);
		Street ab = new Street(model, a, b), bc = new Street(model, b, c);
		bc.setCurveHandleSmooth(true);
		bc.setCurveHandleFree(new Vector3Df(0, 0, 5), false);
		layer.modify(List.of(ab, bc), null, false);
		// Only bc gets a width; ab has none before saving.
		model.getAttributeMap().putNoUpdate(bc, "streetWidth", 8.0);

		StreetLayer copies = HandedInLayers.addLayer(model, StreetLayer.class);
		// Three objects: the copied street and its two end nodes.
		assertEquals(3, layer.copyObjects(List.of(bc), copies, false).size()); // with its end nodes
		Street copy = copies.getEdges().get(0);
		assertEquals(Set.of(copy.getNode0(), copy.getNode1()), copies.getNodes());
		assertNotEquals(bc.getUUID(), copy.getUUID());
		// The copy has a new UUID but keeps the width 8.
		assertEquals(8.0, model.getAttributeMap().getFloatVal(copy, "streetWidth"));

		CEModel loaded = TestHost.reopen(model, dir);
		StreetLayer loadedLayer = loaded.findLayers(StreetLayer.class).get(0);
		// With two edges, the one not at bc's index is ab.
		Street loadedBC = (Street) loaded.findObject(bc.getUUID()), loadedAB = loadedLayer.getEdges().get(1 - loadedLayer.getEdges().indexOf(loadedBC));
		// Worked: at b, the vector to a is (-10, 0, 0) and to c is (0, 0, 10), so the angle is a
		// right angle.
		assertEquals(Math.PI / 2, GraphUtilities.getNodeAngle(loadedAB, loadedBC), 1e-6);
		assertEquals(CEGraphEdge.CurveHandleState.SMOOTH, loadedBC.getCurveHandleState(true));
		assertArrayEquals(new float[] { 0, 0, 5 }, loadedBC.getCurveHandle(null, false).c);
		assertEquals(6.0, loaded.getAttributeMap().getFloatVal(loadedAB, "streetWidth")); // patched on load
	}

	@Test
	void removedStreetsAreHandedOnToDetachWithTheirDeadEnds() {
		CEModel model = HostExample.newScene("Streets");
		StreetLayer layer = HandedInLayers.addLayer(model, StreetLayer.class);
		Crossing a = new Crossing(model, 0, 0, 0), b = new Crossing(model, 10, 0, 0), c = new Crossing(model, 20, 0, 0);
		Street ab = new Street(model, a, b), bc = new Street(model, b, c);
		layer.modify(List.of(ab, bc), null, false);
		Set<ICELayerObject> affected = new HashSet<>();
		layer.expandForDelete(bc, affected);
		// c is used only by bc and comes along; b stays because ab still uses it.
		assertEquals(Set.of(bc, c), affected);

		layer.modify(null, List.of(bc), false);
		// The removed street is collected in the layer's detached collection, and c leaves the
		// layer.
		assertEquals(List.of(bc), List.copyOf(layer.detached));
		assertEquals(List.of(ab), layer.getEdges());
		assertEquals(Set.of(a, b), layer.getNodes());
		assertNull(c.getLayer());
	}

	@Test
	void crossingsAlignToTheTerrainBelow() {
		CEModel model = HostExample.newScene("Streets");
		IC3DSampler terrain = new IC3DSampler() { // a slope
			public Object getLock() { return this; }
			public void setupEnv() {}
			// Height rises as x / 10, so it is 2 at x 20.
			public float sample(float x, float z) { return x / 10; }
		};
		float[] out = new float[6];
		// Worked: the crossing at height 1 lies below the terrain and ends at 2 + 0.5 = 2.5;
		// results go to out at offsets 0 and 3.
		new Crossing(model, 20, 1, 0).alignTo(terrain, IHeightmapAlignable.EAlignFunction.PROJECT_BELOW, 0.5f, out, 0);
		new Crossing(model, 20, 5, 0).alignTo(terrain, IHeightmapAlignable.EAlignFunction.PROJECT_BELOW, 0.5f, out, 3);
		assertArrayEquals(new float[] { 20, 2.5f, 0, 20, 5, 0 }, out); // the upper one stays
	}
}
