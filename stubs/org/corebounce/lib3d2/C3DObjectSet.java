// Replacement for outside code (org.corebounce.lib3d2): set of intersectable scene objects with bounds and box queries (linear scan), written from the plug-in's callers.
package org.corebounce.lib3d2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public class C3DObjectSet {
	private final Set<IC3DIntersectableObject> objects = Collections.newSetFromMap(new IdentityHashMap<>());
	private final C3DBoundingBox bounds = new C3DBoundingBox();
	private boolean dirty;

	public synchronized void addAll(Iterable<? extends IC3DIntersectableObject> toAdd) {
		for (IC3DIntersectableObject o : toAdd)
			if (o != null && objects.add(o))
				dirty = true;
	}

	public synchronized void removeAll(Iterable<? extends IC3DIntersectableObject> toRemove) {
		for (IC3DIntersectableObject o : toRemove)
			if (objects.remove(o))
				dirty = true;
	}

	public synchronized void removeAll() {
		objects.clear();
		dirty = true;
	}

	/** Objects may have moved: the bounds are recomputed. */
	public synchronized void updateAll() {
		dirty = true;
	}

	public synchronized void updateAll(Collection<? extends IC3DIntersectableObject> changed) {
		for (IC3DIntersectableObject o : changed)
			if (o != null)
				objects.add(o);
		dirty = true;
	}

	/** Recomputes the bounds from the current object positions. */
	public synchronized void fit() {
		bounds.reset();
		for (IC3DIntersectableObject o : objects)
			bounds.add(o.getBoundingBox());
		dirty = false;
	}

	public synchronized C3DBoundingBox getBoundingBox() {
		if (dirty)
			fit();
		return bounds;
	}

	/** Objects whose bounding box overlaps the given box. */
	public synchronized Collection<IC3DIntersectableObject> getPotentialIntersection(C3DBoundingBox box) {
		List<IC3DIntersectableObject> result = new ArrayList<>();
		for (IC3DIntersectableObject o : objects) {
			C3DBoundingBox b = o.getBoundingBox();
			if (b != null && b.intersects(box))
				result.add(o);
		}
		return result;
	}
}
