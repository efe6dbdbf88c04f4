/*
 * Checks how scene lighting is set through the script interface, written to the 3D view's light
 * state and to the store read by a fresh light state, and undone and redone through the operation
 * history even when no scene is current. A second test builds the environment layer's inspector in
 * a shell and checks that switching the sun position source and the occlusion radius mode enables
 * and disables the matching fields. A third checks that an enum value that doesn't exist leaves
 * the shadow quality unchanged.
 */
package com.talmetra.cemodel.environment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.TestHost;
import com.talmetra.cemodel.example.HostExample;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.adapters.IChangeUnit;
import org.corebounce.lib3d2.state.C3DLightState;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class LightingTest {
	/**
	 * Started once for the class, so every test and the inspector's shell share one display.
	 */
	static final Display display = HostExample.startHost();

	/** A scene as the host's editor shows it: current, its 3D view's light loaded from the scene. */
	static CEModel currentScene(CEModel model) {
		CEModelProvider.getDefault().setCurrentModel(model);
		// The view's light is loaded first so that the script interface starts from it.
		model.getUI().getLightState().loadFromPreferences();
		return model;
	}

	static CELightLayer lightLayer(CEModel model) {
		return (CELightLayer) model.getLayers().stream().filter(l -> l instanceof CELightLayer).findFirst().get();
	}

	@Test
	void setLightingChangesTheLayerAndTheSceneStoreAndIsUndone() throws Exception {
		CEModel model = currentScene(HostExample.newScene("Light"));
		CELightLayer layer = lightLayer(model);
		layer.getFieldInfos();
		C3DLightState light = model.getUI().getLightState();

		// Read before any change, so the state after undo can be compared against it.
		LightingSettings before = ScriptInterfaceLight.getLighting();
		LightingSettings settings = ScriptInterfaceLight.getLighting();

		settings.sunPosSource = LightingSettings.ScriptSunPositionSource.SUN_POSITION_SOURCE_DIRECT_ANGLE_ENTRY;
		settings.lightTime = 17.5f;
		settings.lightMonth = 12;
		settings.solarIntensity = 0.25f;
		settings.shadowQuality = LightingSettings.ScriptShadowQuality.SHADOW_HIGH;
		settings.ambientOcclusionSamples = LightingSettings.ScriptSSAOSamples.AMBIENT_OCCLUSION_SAMPLES_HIGH;
		ScriptInterfaceLight.setLighting(settings);
		// The change reaches the light state on the SWT thread, so the queue is drained before the
		// checks.
		TestHost.drain();

		// A new light state built from the provider sees the new time, showing the setting was
		// stored and not only applied to the view.
		C3DLightState stored = new C3DLightState(CEModelProvider.getDefault());
		assertEquals(17.5f, stored.getTime());

		// undone while no scene is current: the change is reported on the light's own scene
		List<Object> changed = new ArrayList<>();
		// Records the objects of each TRANSFORMED change reported on this scene; returning false
		// here only collects them.
		model.getChangeCore().insert(new IChangeUnit<CEModel>() {
			@Override
			public boolean addChange(ChangeCore.Change change, CEModel m, Object container, Collection<?> objects) {
				changed.addAll(objects);
				return false;
			}

			@Override
			public void commitChanges() {
			}
		}, EnumSet.of(ChangeCore.Change.TRANSFORMED));
		// With no scene current, the undo below must find the scene through the light layer
		// itself.
		CEModelProvider.getDefault().setCurrentModel(null);
		OperationHistoryFactory.getOperationHistory().undo(model, null, null);
		TestHost.drain();
		// Only the light layer is reported changed, once.
		assertEquals(List.of(layer), changed);
		assertLight(before, light);

		CEModelProvider.getDefault().setCurrentModel(model);
		OperationHistoryFactory.getOperationHistory().redo(model, null, null);
		TestHost.drain();
		assertLight(settings, light);
	}

	static void assertLight(LightingSettings expected, C3DLightState light) {
		// Each script enum is mapped with toInternal before it is compared with the light state's
		// own value.
		assertEquals(expected.sunPosSource.toInternal(), light.sunPosSource);
		assertEquals(expected.lightTime, light.getTime());
		assertEquals(expected.lightMonth, light.getIntMonth());
		assertEquals(expected.solarIntensity, light.getLightInt());
		assertEquals(expected.shadowQuality.toInternal(), light.lightShadowQuality);
		assertEquals(expected.ambientOcclusionSamples.toInternal(), light.ssaoSamples);
	}

	@Test
	void theInspectorGroupsTheLightFieldsAndSwitchesTheirEnableStates() {
		CEModel model = currentScene(HostExample.newScene("Inspector"));
		CELightLayer layer = lightLayer(model);
		C3DLightState light = model.getUI().getLightState();
		// With time and date as source and interactive radius, Time starts enabled while the
		// elevation angle and the occlusion radius start disabled.
		light.getFieldInfo("Sun position source").trySet(C3DLightState.SunPositionSource.TIME_DATE);
		light.getFieldInfo("Radius mode").trySet(C3DLightState.SSAORadiusMode.INTERACTIVE);
		Shell shell = new Shell(display);
		Composite inspector = new Composite(shell, SWT.NONE);
		// The inspector's children are Group rows, each holding a label followed by its input
		// control.
		inspector.setLayout(new GridLayout(3, false));
		new CEEnvironmentLayerInspector().createInputFields(inspector, layer, null);
		shell.open();

		Map<String, Control> inputs = new HashMap<>();
		for (Control c : inspector.getChildren()) {
			Control[] row = ((Group) c).getChildren();
			// Steps by two, pairing each label's text with the control right after it.
			for (int i = 0; i < row.length; i += 2)
				inputs.put(((Label) row[i]).getText(), row[i + 1]);
		}
		// Fourteen labelled inputs over all groups.
		assertEquals(14, inputs.size());
		assertTrue(inputs.get("Time").getEnabled());
		assertFalse(inputs.get("Solar elevation angle").getEnabled());
		assertFalse(inputs.get("Ambient occlusion radius").getEnabled());

		Combo source = (Combo) inputs.get("Sun position source");
		source.select(source.indexOf(C3DLightState.SunPositionSource.DIRECT_ANGLE_ENTRY.toString()));
		// A programmatic select sends no Selection event in SWT, so the listeners are notified by
		// hand.
		source.notifyListeners(SWT.Selection, new Event());
		Combo radius = (Combo) inputs.get("Radius mode");
		radius.select(radius.indexOf(C3DLightState.SSAORadiusMode.MANUAL.toString()));
		radius.notifyListeners(SWT.Selection, new Event());
		assertEquals(C3DLightState.SunPositionSource.DIRECT_ANGLE_ENTRY, light.sunPosSource);
		assertFalse(inputs.get("Time").getEnabled());
		assertTrue(inputs.get("Solar elevation angle").getEnabled());
		assertTrue(inputs.get("Ambient occlusion radius").getEnabled());
		// The shell is disposed so it stays out of the shell list that TestHost.answer reads.
		shell.dispose();
	}

	@Test
	void anUnknownEnumValueIsRefused() {
		CEModel model = currentScene(HostExample.newScene("Refused"));
		C3DLightState light = model.getUI().getLightState();
		ScriptInterfaceLight.setLightingState(light, Map.of("Shadow quality", "LOW"), model, lightLayer(model));
		// ULTRA is not a shadow quality, so this call is refused and LOW from the call before
		// stays.
		ScriptInterfaceLight.setLightingState(light, Map.of("Shadow quality", "ULTRA"), model, lightLayer(model));
		assertEquals(C3DLightState.ShadowQuality.LOW, light.lightShadowQuality);
	}
}
