/*
 * Checks that a new scene holds exactly three layers, in the order guide, light and panorama.
 */
package com.talmetra.cemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talmetra.cemodel.environment.CELightLayer;
import com.talmetra.cemodel.environment.CEPanoramaLayer;
import com.talmetra.cemodel.example.HostExample;
import com.talmetra.cemodel.guides.CEGuideLayer;

import java.util.List;

import org.junit.jupiter.api.Test;

class CEModelProviderTest {

	@Test
	void newSceneHoldsTheEnvironmentLayers() {
		CEModel model = HostExample.newScene("Test");
		// The type witness makes the list a List<Class<?>>, so it compares equal to the expected
		// list.
		List<Class<?>> types = model.getLayers().stream().<Class<?>>map(Object::getClass).toList();
		assertEquals(List.of(CEGuideLayer.class, CELightLayer.class, CEPanoramaLayer.class), types);
	}
}
