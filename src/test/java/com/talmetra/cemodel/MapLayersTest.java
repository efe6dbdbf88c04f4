/*
 * Tests attribute evaluation for map layers in three parts. Colour values are sampled from an
 * image at texture coordinates, an object's own attributes are read by name, and a layer's
 * function attribute code is written to a linked file that outlives reopening the scene. The pixel
 * test writes a small PNG, loads it as a texture and moves the sampling point through the public u
 * and v fields.
 */
package com.talmetra.cemodel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.lang.cga.CGABackendInfo.Type;
import com.esri.prt.clients.ce.CEClient;
import com.talmetra.cemodel.HandedInLayers.CompiledMapFunctions;
import com.talmetra.cemodel.HandedInLayers.MapAttribute;
import com.talmetra.cemodel.HandedInLayers.MapLayer;
import com.talmetra.cemodel.HandedInLayers.Shape;
import com.talmetra.cemodel.example.HostExample;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.corebounce.io.XFile;
import org.eclipse.core.resources.IFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MapLayersTest {

	@Test
	void mapImageAnswersPixelsAndBrightnessAtUV(@TempDir Path dir) throws Exception {
		// Four pixels with different colours, so each sample can be traced to one source pixel.
		BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, 0xFFFF0000); // red
		image.setRGB(1, 0, 0xFF000080); // dark blue
		image.setRGB(0, 1, 0xFF00FF00); // green
		image.setRGB(1, 1, 0x80808080); // half transparent grey
		File file = dir.resolve("map.png").toFile();
		ImageIO.write(image, "png", file);
		CompiledMapFunctions eval = new CompiledMapFunctions();
		eval.setPixmap(CEClient.readTexture(file.toURI(), null));

		eval.u = 1;
		eval.v = 0;
		// At (1, 0) the pixel is 0x000080: blue is 128/255, and brightness gives the same value,
		// the largest of the three channels here.
		assertEquals(List.of(128 / 255.0, 128 / 255.0), List.of(eval.blue(), eval.brightness()));
		// Pure blue lies at two thirds of the hue circle.
		assertEquals(2 / 3.0, eval.hue(), 1e-6);
		eval.setBilinear(false);
		eval.u = 0.9f;
		eval.v = 0.8f;
		// With bilinear filtering off, (0.9, 0.8) is expected to read the grey pixel at (1, 1),
		// the only pixel whose alpha is below full.
		assertEquals(Double.NaN, eval.brightness()); // not opaque enough to be measured

		BufferedImage grey = new BufferedImage(1, 1, BufferedImage.TYPE_USHORT_GRAY);
		grey.getRaster().setSample(0, 0, 0, 32768);
		ImageIO.write(grey, "png", file);
		eval.setPixmap(CEClient.readTexture(file.toURI(), null));
		// The 16-bit sample 32768 gives 32768/65535, about 0.500008.
		assertEquals(32768 / 65535.0, eval.brightness()); // not sRGB's 188/255 nor 8 bits' 128/255
	}

	@Test
	void objectAttributesAndAttributeLayersAreFoundByName() {
		CEModel model = HostExample.newScene("Maps");
		MapLayer map = HandedInLayers.addLayer(model, MapLayer.class);
		// Nine coordinates give three vertices, and the single face count of 3 makes them one
		// triangle.
		Shape lot = new Shape(model, "Lot", new float[] { 0, 0, 0, 10, 0, 0, 10, 0, 10 }, new int[] { 3 }, new CEGeometry.Material());
		model.getAttributeMap().putNoUpdate(lot, "height", 12.5);
		model.getAttributeMap().putNoUpdate(lot, "roof", "gable");
		StreetWidthUtils.addStreetWidths(lot, new double[] { 12, 6 });

		CEAttributeEvaluation eval = new CEAttributeEvaluation();
		eval.setLayer(map);
		eval.setObject(lot);
		double height = eval.getHandle("height");
		assertEquals(12.5, eval.peekFloat(height));
		assertEquals("12.5", eval.peekStr(height));
		// A float attribute also answers as a boolean; 12.5 reads as true.
		assertTrue(eval.getBoolObjectAttr("height", true));
		assertEquals("gable", eval.getStrObjectAttr("roof", false));
		// A missing float attribute reads as 0 rather than failing.
		assertEquals(0, eval.getFloatObjectAttr("missing", false));
		assertArrayEquals(new double[] { 12, 6 }, eval.getFloatArrayObjectAttr(EdgeAttribute.STREET_WIDTH.getArrayKey(), false));
		// The street widths 12 and 6, read as a single float, give their sum, 18.
		assertEquals(18, eval.getFloatObjectAttr(EdgeAttribute.STREET_WIDTH.getArrayKey(), false));

		new MapAttribute(map);
		assertEquals(List.of(map), model.findAttributeLayers(Type.FLOAT, "brightness"));
		// The brightness attribute of the MapAttribute is found only under the float type.
		assertEquals(List.of(), model.findAttributeLayers(Type.STR, "brightness"));
	}

	@Test
	void functionAttributeIsWrittenToItsLinkedFileAndKept(@TempDir Path dir) throws Exception {
		CEModel model = HostExample.newScene("Functions");
		MapLayer map = HandedInLayers.addLayer(model, MapLayer.class);
		IFile file = (IFile) XFile.getIResource(new MapAttribute(map).getFunctionFile());
		assertEquals(URI.create("cememfs:/.attribute_layer/" + map.getUUID() + ".ceattr"), file.getLocationURI());
		assertTrue(file.getProject().isHidden());
		// A new function attribute starts with code that assigns brightness from the brightness
		// function.
		assertEquals("attr brightness = brightness()", new String(file.getContents().readAllBytes()));
		map.getFunctionAttribute().setFunctionsCode("attr hue = hue()");

		CEAttribute loaded = TestHost.reopen(model, dir).findLayer(map.getUUID()).getFunctionAttribute();
		assertEquals(file, XFile.getIResource(loaded.getFunctionFile()));
		// The code change rewrote the same linked file, and the reopened layer still points to it.
		assertEquals("attr hue = hue()", new String(file.getContents().readAllBytes()));
	}
}
