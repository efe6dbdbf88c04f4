/*
 * Tests statistics labels and report summaries. Proxy IDerivable shapes stand for derived shapes,
 * each with optional report rows. Layer and group labels count objects and selected objects, leave
 * out layers of an inactive variant, and group reports sum rows under their dotted parent keys.
 */
package com.talmetra.cemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.ReportRow;
import com.talmetra.cemodel.example.HostExample;

import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import org.corebounce.ui.LeadStructuredSelection;
import org.junit.jupiter.api.Test;

class StatisticsTest {
	/** A shape as the runtime derives it, with the report rows of its generation (none if no keys are given). */
	static IDerivable derivable(boolean disposed, String... reportKeys) {
		// With no keys there is no context, so such a shape adds no report rows.
		DerivationContext context = reportKeys.length == 0 ? null : new DerivationContext() {
			@Override
			public Collection<ReportRow> getReports() {
				return Stream.of(reportKeys).map(ReportRow::new).toList();
			}
		};
		// Only these four methods are answered; equality is by identity, so the proxies can sit in
		// hash-based collections.
		return (IDerivable) Proxy.newProxyInstance(IDerivable.class.getClassLoader(), new Class<?>[] { IDerivable.class },
				(proxy, method, args) -> switch (method.getName()) {
					case "isDisposed" -> disposed;
					case "getDerivationContext" -> context;
					case "hashCode" -> System.identityHashCode(proxy);
					case "equals" -> proxy == args[0];
					default -> null;
				});
	}

	@Test
	void layerAndGroupLabelsCountObjectsAndSelection() {
		CEModel model = HostExample.newScene("Statistics");
		CEModelProvider.getDefault().setCurrentModel(model);
		AttributeTestObject shaped = new AttributeTestObject(model, derivable(false), derivable(false)), plain = new AttributeTestObject(model),
				other = new AttributeTestObject(model);
		CELayer layer = HandedInLayers.addLayer(model, shaped, plain), second = HandedInLayers.addLayer(model, other);
		CELayerGroup group = new CELayerGroup(model, "Blocks");
		CEModelTreeAdapter tree = CEModel.getCEModelTreeAdapter(model);
		tree.addElementAt(null, group);
		tree.addElementAt(group, layer);
		tree.addElementAt(group, second);
		model.getSelectionProvider().setSelection(new LeadStructuredSelection(List.of(plain, other)));

		// The layer label adds the counts to the name.
		assertEquals("Test Layer [4 objects, 1 selected]", layer.getLabel(layer));
		assertEquals(" [1 object, 1 selected]", second.getStatistics().getLabel());
		// Worked: 4 + 1 objects and 1 + 1 selected across the two layers.
		assertEquals(" [2 layers | 5 objects, 2 selected]", group.getStatistics().getLabel());

		// objects of a variant that is not active are not counted
		CEVariant variant = model.getVariants().addNewVariant("V", "V");
		second.setVariant(variant.getExclusiveValue());
		// The group's counts are reset so its label is worked out again after the variant change.
		group.resetStatistics();
		assertEquals(" [0 objects]", second.getStatistics().getLabel());
		// The second layer's 1 object and 1 selection drop out, leaving 4 objects and 1 selected.
		assertEquals(" [2 layers | 4 objects, 1 selected]", group.getStatistics().getLabel());
	}

	@Test
	void reportRowsAreSummedUnderTheirParents() {
		IDerivable[] shapes = { derivable(false, "Floors.count", "Area"), derivable(false, "Area", "Floors.height"),
				derivable(true, "Gone"), derivable(false) };
		// Worked: the undisposed shapes give Floors.count, Area, Area and Floors.height; "Gone" is
		// left out as disposed, and the last shape has no rows. Area appears once, "Floors" is
		// added as a parent, and the keys come out in this order.
		assertEquals(List.of("Area", "Floors", "Floors.count", "Floors.height"),
				GlobalReportCenter.computeRowSummaries(shapes).values().stream().map(ReportRow::getKey).toList());
	}
}
