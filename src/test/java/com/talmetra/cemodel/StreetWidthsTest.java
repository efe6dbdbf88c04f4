/*
 * Checks how edge attributes of a four-edge lot shape are stored per edge in the scene's attribute
 * map and read back as street widths, and how the lot's vertices and widths are rotated so that
 * the widest street comes first. Edge attributes are added one edge at a time, then updated,
 * copied to a second map and removed, each step checked through the same map.
 */
package com.talmetra.cemodel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmetra.cemodel.EdgeAttributeUtils.Orientation;
import com.talmetra.cemodel.HandedInLayers.Shape;
import com.talmetra.cemodel.example.HostExample;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class StreetWidthsTest {

	@Test
	void streetWidthsPerEdgeOfAShape() {
		CEModel model = HostExample.newScene("Widths");
		Shape lot = new Shape(model, "Lot", new float[] { 0, 0, 0, 10, 0, 0, 10, 0, 10, 0, 0, 10 }, new int[] { 4 }, new CEGeometry.Material());
		CEObjectAttributeMap map = model.getAttributeMap();
		EdgeAttributeUtils.addEdgeAttributesNoUpdate(lot, 0, Orientation.FRONT, "Major", 12, map);
		EdgeAttributeUtils.addEdgeAttributesNoUpdate(lot, 1, Orientation.SIDE, null, 8, map); // no street along this edge
		EdgeAttributeUtils.addEdgeAttributesNoUpdate(lot, 2, Orientation.REAR, "Minor", 6, map);

		assertTrue(StreetWidthUtils.hasStreetWidths(lot));
		// JUnit's double array comparison treats NaN as equal to NaN, so the middle entry can be
		// compared directly.
		assertArrayEquals(new double[] { 12, Double.NaN, 6 }, StreetWidthUtils.getStreetWidths(lot));
		assertArrayEquals(new String[] { "front", "side", "rear" }, map.getStringArray(lot, EdgeAttribute.ORIENTATION.getArrayKey()));
		assertArrayEquals(new String[] { "Major", "\uE000", "Minor" }, map.getStringArray(lot, EdgeAttribute.STREET_CATEGORY.getArrayKey()));

		// Four widths for the lot's four edges replace the three stored so far, as the read-back
		// of the whole float array shows.
		StreetWidthUtils.updateStreetWidths(lot, new double[] { 5, 7, 9, 3 });
		assertArrayEquals(new double[] { 5, 7, 9, 3 }, map.getFloatArray(lot, EdgeAttribute.STREET_WIDTH.getArrayKey()));
		CEObjectAttributeMap copy = new CEObjectAttributeMap();
		EdgeAttributeUtils.copyEdgeAttributesNoUpdate(lot, copy);
		// The two-argument overload reads from the given map, here the copy rather than the
		// scene's own map.
		assertArrayEquals(new double[] { 5, 7, 9, 3 }, StreetWidthUtils.getStreetWidths(lot, copy));

		EdgeAttributeUtils.removeEdgeAttributes(lot);
		assertFalse(StreetWidthUtils.hasStreetWidths(lot));
		// After removal the orientation array reads back empty, not null.
		assertEquals(0, map.getStringArray(lot, EdgeAttribute.ORIENTATION.getArrayKey()).length);
	}

	@Test
	void theWidestStreetComesFirst() {
		// Four vertices as x, y, z triples: (0,0,0), (10,0,0), (10,0,10), (0,0,10).
		float[] xz = { 0, 0, 0, 10, 0, 0, 10, 0, 10, 0, 0, 10 };
		List<Double> widths = new ArrayList<>(List.of(5.0, 7.0, 9.0, 3.0));
		// The largest width, 9, sits at index 2, so both the widths and the vertices are rotated
		// left by two: widths become 9, 3, 5, 7 and vertex (10,0,10) comes first.
		StreetWidthUtils.rotateToLargestStreetWidth(xz, widths);
		assertEquals(List.of(9.0, 3.0, 5.0, 7.0), widths);
		assertArrayEquals(new float[] { 10, 0, 10, 0, 0, 10, 0, 0, 0, 10, 0, 0 }, xz);
	}
}
