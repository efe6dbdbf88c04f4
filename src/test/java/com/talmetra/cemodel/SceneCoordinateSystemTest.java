/*
 * Tests the scene coordinate system from choice to use. A dialog answered through TestHost sets
 * it, and it survives a reopen. SceneCoordSysDisplay's units then turn scene x and z into
 * longitude/latitude and UTM text. Other cases cover a system set by an importer, an invalid
 * PROJ.4 string written to the model store, and an EPSG init description that survives a reopen
 * and formats the same as its PROJ.4 form.
 */
package com.talmetra.cemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.talmetra.cemodel.example.HostExample;
import com.talmetra.coords.CoordSys;
import com.talmetra.coords.CoordSysFactory;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.corebounce.adapters.ICoordsFormatter;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SceneCoordinateSystemTest {
	/**
	 * PROJ.4 description of UTM zone 32 on WGS84 in metres.
	 */
	static final String UTM32 = "+proj=utm +zone=32 +datum=WGS84 +units=m +no_defs";

	@Test
	void sceneCSChosenInTheDialogIsKeptAndConvertsScenePointsToWGS84(@TempDir Path folder) throws Exception {
		CEModel model = HostExample.newScene("Geo");
		CEModelProvider.getDefault().setCurrentModel(model);
		new SceneCoordSysDisplay("sceneCS"); // the host's status-line item
		// The handler puts the description into the first text field of the dialog that opens and
		// confirms it, so getSceneCS(null) returns the chosen system.
		TestHost.answer(shell -> {
			TestHost.find(shell, Text.class, null).setText(UTM32);
			TestHost.ok(shell);
		});
		assertEquals(UTM32, model.getSceneCS(null).getPROJ4Description());
		model = TestHost.reopen(model, folder);
		CEModelProvider.getDefault().setCurrentModel(model); // the display shows the opened scene's system
		assertEquals(UTM32, model.getSceneCS().getPROJ4Description());

		List<ICoordsFormatter> units = Arrays.asList(SceneCoordSysDisplay.getUnits());
		// scene x = easting, z = -northing; 500 km east is the zone's central meridian, 9 degrees east
		double x = 500000.4, z = -5000000.4;
		// Captures the two numbers standing before degree signs, longitude first.
		Matcher lonLat = Pattern.compile("([-\\d.]+)\u00B0.*?([-\\d.]+)\u00B0").matcher(format(units, "long_lat_deg_m", x, z));
		lonLat.find();
		assertEquals(9.0, Double.parseDouble(lonLat.group(1)), 1e-5);
		// Northing 5,000,000.4 m on the central meridian gives this latitude to five decimals.
		assertEquals(45.15348, Double.parseDouble(lonLat.group(2)), 1e-5);
		// The 0.4 m fractions do not appear in the zone and easting/northing text, and the 7 comes
		// back after the bar as 7.00m.
		assertEquals("32T 500000 5000000|7.00m", format(units, "utm", x, z));
		// indexOf finds each unit at its own index, so no unit in the list equals an earlier one.
		for (int i = 0; i < units.size(); i++)
			assertEquals(i, units.indexOf(units.get(i)), units.get(i).getId());
	}

	private static String format(List<ICoordsFormatter> units, String id, double x, double z) {
		// Picks the unit by id; get() throws if no unit has that id, and the cast needs it to be a
		// DefaultCS.
		SceneCoordSysDisplay.DefaultCS unit = (SceneCoordSysDisplay.DefaultCS) units.stream().filter(u -> u.getId().equals(id)).findFirst().get();
		return unit.format("%s|%s", ICoordsFormatter.Type.COORD, x, 7, z, 2);
	}

	@Test
	void aSetSceneCSStaysAndInvalidDescriptionsAreRefused() throws Exception {
		CEModel model = HostExample.newScene("Imported");
		CoordSys cs = CoordSysFactory.getCoordinateSystem(CoordSysFactory.Format.PROJ4, UTM32);
		CEAbstractLayerImporter.setCS(model, cs);
		// Queued UI-thread work runs here, before the check.
		TestHost.drain();
		assertSame(cs, model.getSceneCS());

		// A description that cannot be parsed leaves the same CoordSys object in place.
		model.getStore(CEModel.MODEL_STORE).setValue(CEModel.SCENE_CS, "+proj=nowhere");
		TestHost.drain();
		assertSame(cs, model.getSceneCS());
	}

	@Test
	void sceneCSGivenByEPSGCodeIsKeptAndProjectsAsItsDescription(@TempDir Path folder) throws Exception {
		CEModel model = HostExample.newScene("EPSG");
		model.setSceneCS(CoordSysFactory.getCoordinateSystem(CoordSysFactory.Format.PROJ4, "+init=epsg:32632"));
		model = TestHost.reopen(model, folder);
		new SceneCoordSysDisplay("sceneCS");
		CEModelProvider.getDefault().setCurrentModel(model);
		assertEquals("+init=epsg:32632", model.getSceneCS().getPROJ4Description());
		List<ICoordsFormatter> units = Arrays.asList(SceneCoordSysDisplay.getUnits());
		String lonLat = format(units, "long_lat_deg_m", 500000.4, -5000000.4);
		SceneCoordSysDisplay.setSceneCS(CoordSysFactory.getCoordinateSystem(CoordSysFactory.Format.PROJ4, UTM32));
		// Switching to the UTM32 PROJ.4 system reproduces the long/lat text made under the EPSG
		// description.
		assertEquals(format(units, "long_lat_deg_m", 500000.4, -5000000.4), lonLat);
	}
}
