// Replacement for outside code (org.corebounce.lib3d2.trans): world <-> render coordinate offset with re-centring of its relocatables, written from the plug-in's callers.
package org.corebounce.lib3d2.trans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.corebounce.adapters.IAdaptableObjectStore;
import org.corebounce.caf.IAdaptableObject;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.IC3DMutableObject;
import org.corebounce.math.Vector3D;
import org.corebounce.math.Vector3Df;

/**
 * World coordinates = render coordinates + offset. Render coordinates are floats, so the content is kept
 * around the render origin: when it drifts further than {@link #RELOCATE_DISTANCE}, the offset moves to the
 * content's centre and the relocatables are shifted by the opposite amount.
 */
public class C3DOrigin<T extends IC3DOriginProvider> {
	@SuppressWarnings("rawtypes")
	public static final C3DOrigin ZERO = new C3DOrigin<>(null);

	/** Largest distance of the content centre from the render origin that is tolerated without re-centring. */
	private static final double RELOCATE_DISTANCE = 4096.0;

	private static final String X = "x", Y = "y", Z = "z";

	private final double[] offset = new double[3];
	private final List<T> relocatables = new ArrayList<>();
	private final AtomicInteger shield = new AtomicInteger();
	private IAdaptableObjectStore store;
	private String storeKey;

	/** owner: the content relative to this origin, shifted on re-centring; null for the immutable {@link #ZERO}. */
	public C3DOrigin(T owner) {
		if (owner != null)
			relocatables.add(owner);
	}

	public synchronized void addRelocatable(T relocatable) {
		if (relocatable != null && !relocatables.contains(relocatable))
			relocatables.add(relocatable);
	}

	public synchronized void dispose() {
		relocatables.clear();
		store = null;
		storeKey = null;
	}

	/** Number of pending preventRelocate() calls; while positive no automatic re-centring happens. */
	public AtomicInteger getShildCount() {
		return shield;
	}

	public void preventRelocate() {
		shield.incrementAndGet();
	}

	public void allowRelocate() {
		shield.updateAndGet(n -> n > 0 ? n - 1 : 0);
	}

	/**
	 * Re-centres on the box (render coordinates) if its centre is too far from the render origin, or if forced.
	 * Does nothing while relocation is prevented.
	 */
	public synchronized void adjustOrigin(C3DBoundingBox box, boolean force) {
		if (this == ZERO || box == null || !box.isValid() || shield.get() > 0)
			return;
		Vector3Df c = box.getCenter();
		double d = Math.max(Math.abs(c.c[0]), Math.max(Math.abs(c.c[1]), Math.abs(c.c[2])));
		if (d == 0 || (!force && d <= RELOCATE_DISTANCE))
			return;
		relocateBy(c.c[0], c.c[1], c.c[2]);
	}

	/** Moves the render origin to the given render position; relocate: shift the relocatables along. */
	public synchronized void setOrigin(Vector3Df center, boolean relocate) {
		if (this == ZERO)
			return;
		if (relocate)
			relocateBy(center.c[0], center.c[1], center.c[2]);
		else {
			offset[0] += center.c[0];
			offset[1] += center.c[1];
			offset[2] += center.c[2];
			storeOffset();
		}
	}

	/** Sets the world offset without touching any content. */
	public synchronized void setOriginDirect(double[] newOffset) {
		if (this == ZERO)
			return;
		System.arraycopy(newOffset, 0, offset, 0, 3);
		storeOffset();
	}

	private void relocateBy(double dx, double dy, double dz) {
		offset[0] += dx;
		offset[1] += dy;
		offset[2] += dz;
		storeOffset();
		for (T r : new ArrayList<>(relocatables))
			r.relocate(-dx, -dy, -dz);
	}

	/** Moves an object given relative to another origin into this origin's render coordinates. */
	public void relocateRelative(IC3DMutableObject object, C3DOrigin<?> from) {
		double[] o = from.getOffset(new double[3]);
		double dx, dy, dz;
		synchronized (this) {
			dx = o[0] - offset[0];
			dy = o[1] - offset[1];
			dz = o[2] - offset[2];
		}
		if (dx != 0 || dy != 0 || dz != 0)
			object.relocate(dx, dy, dz);
	}

	public synchronized double[] getOffset(double[] result) {
		System.arraycopy(offset, 0, result, 0, 3);
		return result;
	}

	public synchronized double render2wcX(float x) {
		return x + offset[0];
	}

	public synchronized double render2wcY(float y) {
		return y + offset[1];
	}

	public synchronized double render2wcZ(float z) {
		return z + offset[2];
	}

	public synchronized Vector3D render2wc(Vector3Df v) {
		return new Vector3D(v.c[0] + offset[0], v.c[1] + offset[1], v.c[2] + offset[2]);
	}

	public synchronized float[] wc2render(Vector3D v) {
		return new float[] {(float) (v.x - offset[0]), (float) (v.y - offset[1]), (float) (v.z - offset[2])};
	}

	public synchronized float wc2renderY(float y) {
		return (float) (y - offset[1]);
	}

	/**
	 * Binds the offset to the store under the key: loads it if stored there and keeps it stored from now on.
	 *
	 * @return true if an offset was found in the store.
	 */
	public synchronized boolean loadAndBindStore(IAdaptableObjectStore store, String key) {
		if (this == ZERO)
			return false;
		this.store = store;
		this.storeKey = key;
		Map<String, Object> data = store.getAOSData(IAdaptableObject.class, key);
		if (data != null && data.get(X) instanceof Number && data.get(Y) instanceof Number && data.get(Z) instanceof Number) {
			offset[0] = ((Number) data.get(X)).doubleValue();
			offset[1] = ((Number) data.get(Y)).doubleValue();
			offset[2] = ((Number) data.get(Z)).doubleValue();
			return true;
		}
		storeOffset();
		return false;
	}

	private void storeOffset() {
		if (store == null)
			return;
		Map<String, Object> data = new HashMap<>();
		data.put(X, offset[0]);
		data.put(Y, offset[1]);
		data.put(Z, offset[2]);
		store.putAOSData(IAdaptableObject.class, storeKey, data);
	}

	@Override
	public synchronized String toString() {
		return "(" + offset[0] + ", " + offset[1] + ", " + offset[2] + ")";
	}
}
