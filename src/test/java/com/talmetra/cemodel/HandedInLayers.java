/*
 * Holds the smallest layer and object types the tests need, created through the layer factory from
 * what the ceLayer extension point holds. Crossing and Street form a street graph held by
 * StreetLayer, which fills in a default street width. Shape and ShapeLayer are geometry with a
 * single face. MapLayer holds MapAttribute, which has an attribute only where the compiled map
 * functions have a matching method.
 */
package com.talmetra.cemodel;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.annotation.CEContainer;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.corebounce.caf.ITypeLabelProvider;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.util.ArrayUtilities;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/** The smallest layer types another plug-in hands in through the ceLayer extension point. */
public class HandedInLayers {

	/** A new layer of the type, made by the layer factory from what the ceLayer extension point holds, added to the scene. */
	static <T extends CELayer> T addLayer(CEModel model, Class<T> type) {
		// The factory creates the layer from the class; type.cast checks that the layer returned
		// by addLayer has that type.
		return type.cast(model.addLayer(CELayerFactory.createLayer(type)));
	}

	/** A new test layer holding the objects, added to the scene. */
	static TestLayer addLayer(CEModel model, ICELayerObject... objects) {
		TestLayer layer = addLayer(model, TestLayer.class);
		layer.modify(List.of(objects), null, false);
		return layer;
	}

	@CEContainer
	public static class Crossing extends CEGraphNode {
		public Crossing(CEJournal journal) { super(journal); }
		public Crossing(CEModel model, float x, float y, float z) {
			// The position is stored as one x, y, z array.
			super(model, new float[] { x, y, z });
		}
		public void handleLegacyAttributes() {}
		public Crossing copy() { return null; }
		public IDerivable[] getDerivables(boolean deferred) { return null; }
		public void setDerivables(IDerivable[] derivables) {}
		public boolean isDisposed() { return getModel() == null; }
	}

	@CEContainer
	public static class Street extends CEGraphEdge<Crossing> {
		public Street(CEJournal journal) { super(journal); }
		public Street(CEModel model, Crossing n0, Crossing n1) {
			super(model, n0, n1);
		}
		public void handleLegacyAttributes() {}
		public Street copy() { return null; }
		public IDerivable[] getDerivables(boolean deferred) { return null; }
		public void setDerivables(IDerivable[] derivables) {}
		public boolean isDisposed() { return getModel() == null; }
	}

	@CEContainer
	public static class StreetLayer extends CEGraphLayer<Street, Crossing> {
		/** the objects the last modification handed on to be detached */
		Collection<? extends ICELayerObject> detached;
		public StreetLayer() {}
		public StreetLayer(CEJournal journal) { super(journal); }
		protected void modifyNoUpdate(Set<Street> removeEdges, Set<Street> addEdges, Set<Crossing> removeNodes, Set<Crossing> addNodes,
				Collection<? extends ICELayerObject> removeAndDetach, boolean updateDerivedNoUpdateSources) {
			// Keeps only the collection handed on for detaching, so tests can read it; this
			// override does not use the edge and node sets.
			detached = removeAndDetach;
		}
		/**
		 * visibleOnly is ignored: all edges are returned.
		 */
		public Collection<? extends ICELayerObject> getLayerObjects(boolean visibleOnly) { return getEdges(); }
		public void prepareForSerialization() {}
		public void enableGenerator(boolean b) {}
		public boolean computeObjectVisibility(IDerivableSource source) { return true; }
		/**
		 * Only streets without a float streetWidth get the default of 6.0; a width already set,
		 * such as 8.0, is kept.
		 */
		public void patchAttributes(CEObjectAttributeMap attributeValues) {
			for (Street street : getEdges())
				if (!attributeValues.hasValue(CGABackendInfo.SimpleType.FLOAT, street, "streetWidth"))
					attributeValues.putNoUpdate(street, "streetWidth", 6.0); // the default width
		}
		public void handleLegacyAttributes(CEModelProvider provider) {}
		public Image getTypeImage(ITypeLabelProvider.ImageSize size) { return null; }
		public ImageDescriptor getImageDescriptor(Object object) { return null; }
		public void relocate(double dx, double dy, double dz) {}
	}

	@CEContainer
	public static class Shape extends CEGeometry {
		public Shape(CEJournal journal) { super(journal); }
		public Shape(CEModel model, String label, float[] vertices, int[] counts, Material... materials) {
			// There are n = vertices.length / 3 vertices, one per x, y, z triple: 12 floats give 4
			// vertices.
			super(model, label, new float[][] { vertices }, new int[][] { ArrayUtilities.countUp(vertices.length / 3) },
					new int[][] { counts, ArrayUtilities.countUp(materials.length) }, materials, null);
		}
	}

	@CEContainer
	public static class ShapeLayer extends CEBufferLayer<Shape> {
		public ShapeLayer() {
			super("Shapes");
		}
		public ShapeLayer(CEJournal journal) { super(journal); }
		/** Adds a shape of one face through the points given as x, y, z triples. */
		public Shape add(String label, float... vertices) {
			// One face that uses all n points, with one default material.
			Shape shape = new Shape(getModel(), label, vertices, new int[] { vertices.length / 3 }, new CEGeometry.Material());
			modify(List.of(shape), null, true);
			return shape;
		}
		/**
		 * Only Shape objects are accepted.
		 */
		protected boolean isValid(ICELayerObject geometry) { return geometry instanceof Shape; }
		public Image getTypeImage(ITypeLabelProvider.ImageSize size) { return null; }
		public ImageDescriptor getImageDescriptor(Object object) { return null; }
	}

	/** The class the CGA compiler builds from a map layer's functions "attr brightness = brightness()". */
	public static class CompiledMapFunctions extends CEPixMapEvaluation {
		/**
		 * The method name pairs the style "Default" with the attribute brightness; it calls
		 * brightness of CEPixMapEvaluation.
		 */
		public double Default$brightness() { return brightness(); }
	}

	/** Has the attributes its compiled functions declare. */
	@CEContainer
	public static class MapAttribute extends CEAttribute {
		public MapAttribute(CELayer layer) {
			super(layer, "attr brightness = brightness()");
		}
		public MapAttribute(CEJournal journal) { super(journal); }
		/**
		 * A type and name pair is an attribute only where the compiled functions have a method for
		 * it; every other pair gives false.
		 */
		public boolean hasAttribute(CGABackendInfo.Type type, String name) { return new CompiledMapFunctions().getMethod(type, name) != null; }
	}

	@CEContainer
	public static class MapLayer extends CEAttributeLayer<MapAttribute> {
		public MapLayer() {}
		public MapLayer(CEJournal journal) { super(journal); }
		public IDerivable createDerivable(String rulefilename, int seed, int index) { return null; }
		/**
		 * A fixed box, no matter what the layer holds.
		 */
		public C3DBoundingBox getBoundingBox() { return new C3DBoundingBox(new float[] { 0, 0, 0, 100, 0, 100 }); }
		public int getSubObjId() { return -1; }
		public void relocate(double dx, double dy, double dz) {}
	}
}
