package com.talmetra.cemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talmetra.cemodel.environment.CELightLayer;
import com.talmetra.cemodel.environment.CEPanoramaLayer;
import com.talmetra.cemodel.guides.CEGuideLayer;
import com.talmetra.cityengine.editors.CEModelEditorUI;

import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CEModelProviderTest {

	@BeforeAll
	static void host() {
		Display.getDefault();
		new Activator();
	}

	@Test
	void newSceneHoldsTheEnvironmentLayers() {
		CEModel model = CEModelProvider.newCEModel("Test");
		model.setUI(new CEModelEditorUI());
		List<Class<?>> types = model.getLayers().stream().<Class<?>>map(Object::getClass).toList();
		assertEquals(List.of(CEGuideLayer.class, CELightLayer.class, CEPanoramaLayer.class), types);
	}
}
