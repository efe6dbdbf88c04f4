package com.talmetra.cemodel;

import java.util.Set;

/**
 * Abstract class that provides some statistics about an {@link ICEModelProvider}.
 * 
 * Statistics are computed using {@link #compute}
 * and stored in this class (any previous stored statistics are lost).
 */
public abstract class CEStatistics<T extends ICEModelProvider> {
	final T element;
	final ObjectsStats stats = new ObjectsStats();

	/**
	 * Number of layers taken into account. This is usually 1, except if this is a {@link CELayerGroupStatistics}.
	 */
	int numberOfLayers = 0;

	/**
	 * Whether or not a sub component (geometry) is selected (vertex, edge, face)
	 */
	boolean subComponentSelected;

	public CEStatistics(T element) {
		super();
		this.element = element;
	}

	/**
	 * @return "" if {@link ICEModelProvider#getModel()} returns null, otherwise the string obtained from
	 *         {@link #appendLabel(StringBuilder)}
	 */
	public String getLabel() {
		if (element.getModel() == null) {
			return "";
		}
		// For example, 42 objects with 3 selected gives " [42 objects, 3 selected]".
		StringBuilder sb = new StringBuilder(" [");
		appendLabel(sb);
		sb.append(']');
		return sb.toString();
	}

	/**
	 * Appends something like "42 objects", or ", 199 selected"
	 */
	protected void appendLabel(StringBuilder sb) {
		appendNumber(sb, stats.count, I18N.OBJECT.value(), I18N.OBJECTS.value());
		if (stats.selectedCount > 0) {
			sb.append(", ");
			// The same word is used for one and many.
			appendNumber(sb, stats.selectedCount, I18N.SELECTED.value(), I18N.SELECTED.value());
		}
	}

	protected static void appendNumber(StringBuilder sb, int count, String one, String many) {
		sb.append(count);
		sb.append(' ');
		// Only a count of exactly 1 takes the singular form; 0 uses the plural.
		if (count != 1) {
			sb.append(many);
		} else {
			sb.append(one);
		}
	}

	public int getNumberOfLayers() {
		return numberOfLayers;
	}

	public int getNumberOfObjects() {
		return stats.count;
	}

	public int getNumberOfSelectedObjects() {
		return stats.selectedCount;
	}

	/**
	 * @return true if a sub geometrical component of one of the layer objects is selected
	 */
	public boolean isSubComponentSelected() {
		return subComponentSelected;
	}

	/**
	 * Add a second object's stats to this object
	 */
	public void add(CEStatistics<?> other) {
		numberOfLayers += other.getNumberOfLayers();
		// OR keeps the flag set when any added part has it.
		subComponentSelected |= other.subComponentSelected;
		stats.add(other.stats);
	}

	void reset() {
		numberOfLayers = 0;
		subComponentSelected = false;
		stats.reset();
	}

	public abstract void compute();

	static class ObjectsStats {
		int count, selectedCount;

		void reset() {
			count = 0;
			selectedCount = 0;
		}

		/**
		 * Add a second object's stats to this object
		 */
		void add(ObjectsStats other) {
			count += other.count;
			selectedCount += other.selectedCount;
		}

		void addObject(Object object, Set<Object> selectedObjectsSet) {
			count++;
			if (selectedObjectsSet.contains(object)) {
				selectedCount++;
			}
		}
	}

	public static class CELayerStatistics extends CEStatistics<CELayer> {

		public CELayerStatistics(CELayer element) {
			super(element);
		}

		@Override
		public void compute() {
			// Returns before reset, so earlier results stay unchanged when there is no model.
			if (element.getModel() == null) {
				return;
			}
			reset();
			numberOfLayers = 1;
			Set<Object> selectedObjectsSet = element.getModel().getSelectionProvider().getSelectedObjectsSet();
			CEVariants variants = element.getModel().getVariants();
			for (ICELayerObject object : element.getLayerObjects()) {
				// Invisible derivable sources are skipped along with their children.
				if (object instanceof AbstractDerivableSource && !variants.isVisible((AbstractDerivableSource) object)) {
					continue;
				}
				stats.addObject(object, selectedObjectsSet);
				// Children are counted as objects too; a layer with 2 objects of 3 children each
				// gives count 8.
				for (Object child : object.getChildren(object)) {
					stats.addObject(child, selectedObjectsSet);
				}
				// Once true it stays true. Any selected object or child seen so far sets it;
				// otherwise the geometry's components are scanned.
				if (!subComponentSelected) {
					if (stats.selectedCount > 0) {
						subComponentSelected = true;
					} else if (object instanceof CEGeometry) {
						subComponentSelected = isSubComponentSelected((CEGeometry) object, selectedObjectsSet);
					}
				}
			}
		}

		/**
		 * Checks vertices, then edges, then faces, and stops at the first selected one.
		 */
		private static boolean isSubComponentSelected(CEGeometry geometry, Set<Object> set) {
			int nbVertices = geometry.getVertexCount();
			for (int i = 0; i < nbVertices; i++) {
				if (set.contains(geometry.getVertex(i))) {
					return true;
				}
			}
			int nbEdges = geometry.getEdgeCount();
			for (int i = 0; i < nbEdges; i++) {
				if (set.contains(geometry.getEdge(i))) {
					return true;
				}
			}
			int nbFaces = geometry.getFaceCount();
			for (int i = 0; i < nbFaces; i++) {
				if (set.contains(geometry.getFace(i))) {
					return true;
				}
			}
			return false;
		}

	}

	public static class CELayerGroupStatistics extends CEStatistics<CELayerGroup> {

		public CELayerGroupStatistics(CELayerGroup element) {
			super(element);
		}

		@Override
		public void compute() {
			reset();
			// Non-provider children are ignored; the layer count is the sum of the children's
			// counts.
			for (Object child : element.getChildren(null)) {
				if (child instanceof IStatisticsProvider) {
					add(((IStatisticsProvider) child).getStatistics());
				}
			}
		}

		@Override
		protected void appendLabel(StringBuilder sb) {
			// For example, 3 layers gives " [3 layers | 42 objects]".
			appendNumber(sb, numberOfLayers, I18N.LAYER_LOWER_CASE.value(), I18N.LAYER_LOWER_CASE_PLURAL.value());
			sb.append(" | ");
			super.appendLabel(sb);
		}
	}

}
