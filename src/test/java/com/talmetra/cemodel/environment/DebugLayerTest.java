/*
 * Checks that a scene created as a development build gets a debug layer, that it reports the scene
 * coordinate system's authority and code, and that markers are added, replaced and cleared in it.
 * The build type is set as a system property only while the scene is created. Marker changes go
 * through the SWT thread, so the host's queue is drained before each check.
 */
package com.talmetra.cemodel.environment;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.TestHost;
import com.talmetra.cemodel.example.HostExample;
import com.talmetra.coords.CoordSysFactory;

import java.util.List;
import java.util.stream.Stream;

import org.corebounce.math.Vector3Df;
import org.junit.jupiter.api.Test;

class DebugLayerTest {

	static CEModel scene(String buildType) {
		System.setProperty("org.corebounce.util.Version.type", buildType);
		try {
			return HostExample.newScene("Debug");
		} finally {
			// Cleared in finally so that scenes created by other tests do not see this build type.
			System.clearProperty("org.corebounce.util.Version.type");
		}
	}

	static List<String> markers(CEDebugLayer layer) {
		return Stream.of(layer.getChildren(layer)).map(o -> ((CEDebugObject) o).getLabel()).toList();
	}

	@Test
	void markersAreAddedAndClearedInTheDebugLayerOfADevelopmentBuild() throws Exception {
		CEModel model = scene("DEVELOPMENT");
		CEModelProvider.getDefault().setCurrentModel(model);
		CEDebugLayer layer = (CEDebugLayer) model.getTypedLayers(CEDebugLayer.class).get(0);
		model.setSceneCS(CoordSysFactory.getCoordinateSystem(CoordSysFactory.Format.PROJ4, "+init=epsg:32632"));
		assertEquals(List.of("EPSG", "32632"), List.of(layer.getSceneCSAuthority(), layer.getSceneCSCode()));

		layer.addDebugMarker(new float[] { 0, 0, 0, 1, 2, 3 }, 3, "corner");
		// The count is 2, so only the first two vectors become markers, each labelled with the
		// prefix and the vector.
		layer.addDebugMarkers(new Vector3Df[] { new Vector3Df(4, 5, 6), new Vector3Df(7, 8, 9), new Vector3Df() }, 2, "pt");
		TestHost.drain();
		assertEquals(List.of("corner", "pt " + new Vector3Df(4, 5, 6), "pt " + new Vector3Df(7, 8, 9)), markers(layer));
		assertArrayEquals(new float[] { 1, 2, 3, 1, 2, 3 }, ((CEDebugObject) layer.getChildren(layer)[0]).getBoundingBox().ext);

		// The static call replaces every marker in the debug layer with a single one labelled
		// debug marker.
		CEDebugLayer.clearAddPt(new float[] { 1, 1, 1 });
		TestHost.drain();
		assertEquals(List.of("debug marker"), markers(layer));
		layer.clearDebugObjects();
		TestHost.drain();
		assertEquals(List.of(), markers(layer));
	}
}
