/*
 * Checks that the panorama layer reads its environment and reflection images by paths relative to
 * the project's maps folder, that the script interface sets these paths and visibility into both
 * the layer and the scene's data for the layer, that a missing image falls back to the unknown
 * texture frame, and that all three settings survive a save and reload.
 */
package com.talmetra.cemodel.environment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.TestHost;
import com.talmetra.cemodel.example.HostExample;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.corebounce.lib3d2.misc.C3DAssets;
import org.corebounce.video.Frame;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PanoramaTest {

	@Test
	void thePanoramaReadsItsMapsInTheProjectAndFallsBackForAMissingFile(@TempDir File project) throws Exception {
		CEModel model = HostExample.newScene("Panorama");
		CEModelProvider.getDefault().setCurrentModel(model);
		CEPanoramaLayer layer = (CEPanoramaLayer) model.getTypedLayers(CEPanoramaLayer.class).get(0);
		new File(project, "maps/panoramas").mkdirs();
		ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", new File(project, "maps/panoramas/sky.png"));
		// The scene's file is placed in the project, so relative map paths resolve against the
		// project's maps folder.
		CEModelProvider.getDefault().setFile(model, HostExample.workspaceFile(new File(project, "Panorama.cej")));

		PanoramaSettings settings = ScriptInterfacePanorama.getPanorama();
		assertEquals(layer.getEnvironment(), settings.environmentMap);
		settings.environmentMap = "panoramas/sky.png";
		// This file is never created, so the reflection map cannot be read.
		settings.reflectionMap = "panoramas/missing.png";
		settings.visible = false;
		ScriptInterfacePanorama.setPanorama(settings);

		settings = ScriptInterfacePanorama.getPanorama();
		assertEquals(List.of("panoramas/sky.png", "panoramas/missing.png", false), List.of(settings.environmentMap, settings.reflectionMap, settings.visible));
		// The scene keeps the settings under these keys: path for the environment map, path.env
		// for the reflection map.
		assertEquals(Map.of("visible", false, "path", "panoramas/sky.png", "path.env", "panoramas/missing.png"), model.getAOSData(CEPanoramaLayer.class, "Panorama"));
		Frame environment = layer.getEnvironmentFrame();
		assertEquals(List.of(8, 4), List.of(environment.dimI, environment.dimJ));
		assertSame(C3DAssets.Frames.UNKNONW_TEXTURE.getFrame(), layer.getReflectionFrame());

		// Saved into the same project, so the reloaded scene resolves its maps against it.
		CEModel loaded = TestHost.reopen(model, project.toPath());
		layer = (CEPanoramaLayer) loaded.getTypedLayers(CEPanoramaLayer.class).get(0);
		assertEquals(List.of("panoramas/sky.png", "panoramas/missing.png", false), List.of(layer.getEnvironment(), layer.getReflection(), layer.isVisible()));
		assertEquals(false, loaded.getAOSData(CEPanoramaLayer.class, "Panorama").get("visible"));
	}
}
