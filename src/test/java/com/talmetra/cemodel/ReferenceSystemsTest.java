/*
 * Tests custom reference systems kept as CRS entries in a scene's CRS set. The first test
 * relocates all of them by one offset and checks that origins move while a basis stays, then
 * reopens the scene through TestHost and reads both back. The second test checks which origin
 * getReferenceSystemInfo reports: the system's own, the state's fallback point when nothing is
 * selected, or the centre of the selection's box.
 */
package com.talmetra.cemodel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.talmetra.cemodel.example.HostExample;

import java.nio.file.Path;
import java.util.List;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.IC3DMutableObject;
import org.corebounce.lib3d2.MutableObjectsState;
import org.corebounce.math.Matrix4x4f;
import org.corebounce.math.Vector3Df;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReferenceSystemsTest {
	/**
	 * A basis whose rows are unit axes with one sign flipped; after the reload it is compared
	 * entry by entry.
	 */
	static final float[][] TURNED = { { 0, 0, 1, 0 }, { 0, 1, 0, 0 }, { -1, 0, 0, 0 }, { 0, 0, 0, 1 } };

	@Test
	void customReferenceSystemsAreRelocatedAndKept(@TempDir Path folder) throws Exception {
		CEModel model = HostExample.newScene("CRS");
		CEModelProvider.getDefault().setCurrentModel(model);
		CEObjectSets crss = model.getCRSSet();
		crss.add(new CRSEntry(model, "Turned", new CustomReferenceSystem("Turned").setBasis(new Matrix4x4f(TURNED)).setOrigin(new Vector3Df(1, 2, 3))));
		crss.add(new CRSEntry(model, "Moved", new CustomReferenceSystem("Moved").setOrigin(new Vector3Df(4, 5, 6))));
		CustomReferenceSystem turned = ((CRSEntry) crss.getObjectSet("Turned")).getCRS();
		CustomReferenceSystem moved = ((CRSEntry) crss.getObjectSet("Moved")).getCRS();
		// Before any call to setCurrentReferenceSystem, the world system is the current one.
		assertSame(ReferenceSystemProvider.getWorldReferenceSystem(), ReferenceSystemProvider.getCurrentReferenceSystem());

		ReferenceSystemProvider.setCurrentReferenceSystem(turned);
		// Worked offset (10, 0, -10): Turned's origin (1, 2, 3) becomes (11, 2, -7) and Moved's
		// (4, 5, 6) becomes (14, 5, -4), so the system that is not current moves too.
		ReferenceSystemProvider.relocateAllCRSs(10, 0, -10);
		assertArrayEquals(new float[] { 11, 2, -7 }, turned.getOrigin().c);
		assertArrayEquals(new float[] { 14, 5, -4 }, moved.getOrigin().c);

		CustomReferenceSystem loaded = ((CRSEntry) TestHost.reopen(model, folder).getCRSSet().getObjectSet("Turned")).getCRS();
		assertArrayEquals(new float[] { 11, 2, -7 }, loaded.getOrigin().c);
		float[][] basis = new float[4][4];
		loaded.getBasis().toArray(basis);
		assertArrayEquals(TURNED, basis);
	}

	@Test
	void theOriginFollowsTheSelectionUnlessRepositioned() {
		CEModel model = HostExample.newScene("Info");
		CEModelProvider.getDefault().setCurrentModel(model);
		CustomReferenceSystem custom = new CustomReferenceSystem("Custom").setOrigin(new Vector3Df(1, 2, 3));
		// No objects, with (7, 7, 7) as the point that shows up as the origin when nothing is
		// selected.
		MutableObjectsState none = new MutableObjectsState(List.of(), new Vector3Df(7, 7, 7));
		MutableObjectsState selected = new MutableObjectsState(List.of(new IC3DMutableObject() {
			@Override
			public C3DBoundingBox getBoundingBox() {
				// Box from (0, 0, 0) to (4, 2, 6), whose centre (2, 1, 3) is the origin expected
				// once the system follows the selection.
				return new C3DBoundingBox(new float[] { 0, 0, 0, 4, 2, 6 });
			}

			@Override
			public Matrix4x4f getBasisTransformation() {
				return Matrix4x4f.identity();
			}

			@Override
			public void relocate(double dx, double dy, double dz) {
			}
		}), null);
		assertArrayEquals(new float[] { 1, 2, 3 }, custom.getReferenceSystemInfo(null, false).origin.c);
		assertArrayEquals(new float[] { 7, 7, 7 }, custom.getReferenceSystemInfo(none, false).origin.c);
		// With a selection but the flag false, the system's own origin (1, 2, 3) is still
		// reported.
		assertArrayEquals(new float[] { 1, 2, 3 }, custom.getReferenceSystemInfo(selected, false).origin.c);
		assertArrayEquals(new float[] { 2, 1, 3 }, custom.getReferenceSystemInfo(selected, true).origin.c);
		model.getCRSSet().add(new CRSEntry(model, "Custom", custom));
		// Once the system is in the scene's CRS set, this reset makes it follow the selection
		// without the flag, giving (2, 1, 3).
		ReferenceSystemProvider.resetRepositionAllCRSs();
		assertArrayEquals(new float[] { 2, 1, 3 }, custom.getReferenceSystemInfo(selected, false).origin.c);
	}
}
