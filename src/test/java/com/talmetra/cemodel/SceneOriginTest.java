/*
 * Checks that relocation moves the scene origin to the centre of its contents, and only while
 * relocation is allowed, shifting object coordinates to match.
 */
package com.talmetra.cemodel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmetra.cemodel.HandedInLayers.Shape;
import com.talmetra.cemodel.HandedInLayers.ShapeLayer;
import com.talmetra.cemodel.example.HostExample;

import java.util.List;

import org.junit.jupiter.api.Test;

class SceneOriginTest {

	@Test
	void relocatingMovesTheOriginByTheContentsOffset() {
		CEModel model = HostExample.newScene("Far");
		// Triangle spanning x 9000 to 9010 and z -5000 to -4990, so its box centre is (9005, 0,
		// -4995).
		Shape far = HandedInLayers.addLayer(model, ShapeLayer.class).add("far", 9000, 0, -5000, 9010, 0, -5000, 9010, 0, -4990);
		assertEquals(List.of(far), List.copyOf(model.findObjects(9005, -4995)));

		model.preventRelocate();
		// While relocation is prevented, this leaves the offset at zero.
		model.tryRelocate(false);
		assertArrayEquals(new double[3], model.getOrigin().getOffset(new double[3]));
		model.allowRelocate(true);
		// allowRelocate(true) takes the offset to the box centre, so the box becomes -5 to 5 in x
		// and z.
		assertArrayEquals(new double[] { 9005, 0, -4995 }, model.getOrigin().getOffset(new double[3]), 1e-3);
		assertArrayEquals(new float[] { -5, 0, -5, 5, 0, 5 }, model.getBoundingBox().ext, 1e-3f);
		// The object is now found at scene (0, 0) and no longer at its old coordinates.
		assertEquals(List.of(far), List.copyOf(model.findObjects(0, 0)));
		assertTrue(model.findObjects(9005, -4995).isEmpty());
	}
}
