package com.talmetra.cemodel;

import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.annotation.CEContainer;

import java.util.List;

import org.corebounce.caf.ITypeLabelProvider;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/** A shape layer as another plug-in hands one in (the plug-in itself has no concrete one). */
@CEContainer
public class TestShapeLayer extends CEGeometryLayer<TestShapeLayer.Shape> {
	public TestShapeLayer(String name) {
		super(name);
	}

	public TestShapeLayer(CEJournal journal) {
		super(journal);
	}

	/** Adds a shape through the points given as x, y, z triples. */
	public Shape add(String label, float... vertices) {
		Shape shape = new Shape(getModel(), label, vertices);
		modify(List.of(shape), null, true);
		return shape;
	}

	@Override
	protected boolean isValid(ICELayerObject geometry) {
		return geometry instanceof Shape;
	}

	@Override
	public Image getTypeImage(ITypeLabelProvider.ImageSize imageSize) {
		return null;
	}

	@Override
	public ImageDescriptor getImageDescriptor(Object object) {
		return null;
	}

	@CEContainer
	public static class Shape extends CEGeometry {
		Shape(CEModel model, String label, float[] vertices) {
			super(model, label, new float[][] { vertices }, new int[][] { getDefaultIndices(vertices) },
					new int[][] { getDefaultCounts(vertices), getDefaultMaterialIndices() }, getDefaultMaterials(), null);
		}

		public Shape(CEJournal journal) {
			super(journal);
		}
	}
}
