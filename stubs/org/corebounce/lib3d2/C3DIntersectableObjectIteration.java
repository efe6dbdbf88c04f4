// Replacement for outside code (org.corebounce.lib3d2): iterates the intersectable objects of a collection of 3D objects, written from the plug-in's callers.
package org.corebounce.lib3d2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class C3DIntersectableObjectIteration implements Iterable<IC3DIntersectableObject> {
	private final Collection<IC3DObject> objects;

	public C3DIntersectableObjectIteration(Collection<IC3DObject> objects) {
		this.objects = objects;
	}

	@Override
	public Iterator<IC3DIntersectableObject> iterator() {
		List<IC3DIntersectableObject> result = new ArrayList<>();
		for (IC3DObject o : objects)
			if (o instanceof IC3DIntersectableObject)
				result.add((IC3DIntersectableObject) o);
		return result.iterator();
	}
}
