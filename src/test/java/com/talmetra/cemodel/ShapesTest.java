/*
 * Tests shape geometry and materials. The first test checks per-face materials, texture-name
 * cleanup, geometry replacement and its bounding box, and disposal when a shape is removed from
 * its layer. The second checks that a material named by file name finds its texture in the saved
 * scene's assets folder. It also checks that the texture cache shares one texture between handles
 * and keeps its name until the last handle is disposed.
 */
package com.talmetra.cemodel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmetra.cemodel.HandedInLayers.Shape;
import com.talmetra.cemodel.HandedInLayers.ShapeLayer;
import com.talmetra.cemodel.example.HostExample;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.corebounce.lib3d2.misc.C3DGLTexture;
import org.corebounce.util.ArrayUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShapesTest {

	@Test
	void shapeGeometryAndMaterialsUntilRemoved() {
		CEModel model = HostExample.newScene("Shapes");
		ShapeLayer layer = HandedInLayers.addLayer(model, ShapeLayer.class);
		CEGeometry.Material brick = new CEGeometry.Material("assets\\brick.png"), roof = new CEGeometry.Material("/lib/assets/roof.png");
		// Seven vertices split into faces of 4 and 3, with brick for the first face and roof for
		// the second.
		Shape lot = new Shape(model, "Lot", new float[] { 0, 0, 0, 10, 0, 0, 10, 0, 10, 0, 0, 10, 0, 3, 0, 10, 3, 0, 5, 6, 0 }, new int[] { 4, 3 }, brick, roof);
		layer.modify(List.of(lot), null, false);

		assertSame(roof, lot.getMaterial(1));
		// Backslashes become slashes and an empty name becomes null.
		assertArrayEquals(new String[] { "assets/brick.png", null }, CEGeometry.cleanTextureNames(new String[] { "assets\\brick.png", "" }));

		CEGeometry.setNoVertexAttr(lot, new float[] { 0, 0, 0, 4, 0, 0, 4, 0, 4 }, new int[] { 0, 1, 2 }, new int[] { 3 }, new int[0]);
		// The box follows the new triangle: (0, 0, 0) to (4, 0, 4).
		assertArrayEquals(new float[] { 0, 0, 0, 4, 0, 4 }, lot.getBoundingBox().ext);

		// Six vertices indexed 0 to 5 through countUp(6), forming two faces of three; the last
		// array comes back as getFaces()[2].
		CEGeometry.setNoVertexAttr(lot, new float[] { 0, 0, 0, 4, 0, 0, 4, 0, 4, 2, 0, 1, 3, 0, 1, 3, 0, 2 }, ArrayUtilities.countUp(6), new int[] { 3, 3 }, new int[] { 1, 0 });
		CEGeometry.setMaterials(lot, new CEGeometry.Material[] { roof }, new int[] { 0 });
		assertSame(roof, lot.getMaterial(0));
		assertArrayEquals(new int[] { 1, 0 }, lot.getFaces()[2]);

		// Removing with the flag true disposes the shape and empties the layer.
		layer.modify(null, List.of(lot), true);
		assertTrue(lot.isDisposed());
		assertTrue(layer.getLayerObjects().isEmpty());
	}

	@Test
	void materialFindsItsTextureInTheProjectsAssetsCachedUntilTheLastHandleIsDisposed(@TempDir Path dir) throws Exception {
		File file = dir.resolve("assets/facade.png").toFile();
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB), "png", file);
		URI uri = file.toURI();
		CEModel model = HostExample.newScene("Textures");
		// The scene is saved into dir and made current, and "facade.png" then resolves to
		// dir/assets/facade.png.
		HostExample.save(model, dir.resolve("Textures.cej").toFile());
		CEModelProvider.getDefault().setCurrentModel(model);

		C3DGLTexture.C3DGLTextureHandle h1 = new CEGeometry.Material("facade.png").getTextureHandle(), h2 = CETextureCache.newHandle(uri);
		C3DGLTexture texture = h1.getNamedObject();
		// Both handles get the same cached texture.
		assertSame(texture, h2.getNamedObject());
		assertEquals(uri.toString(), CETextureCache.getTextureName(texture));
		h1.dispose(null);
		assertEquals(uri.toString(), CETextureCache.getTextureName(texture));
		h2.dispose(null);
		// The texture's name stays until the second handle is disposed.
		assertNull(CETextureCache.getTextureName(texture));
	}
}
