/*
 * Represents a graph node as one point held in a float array of x, y and z, acting as its own
 * one-vertex render object, intersection target and heightmap-alignable item. Incident edges are
 * not stored on the node. Each move looks them up through the owning layer's graph context so each
 * edge can drop its cached bounding box. The node's own cached box is rebuilt lazily from the
 * position and cleared on each move. Ordering compares x, then y, then z, and the UUID is created
 * on first request.
 */
package com.talmetra.cemodel;

import com.esri.renderer.IRenderer;
import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cejournal.annotation.CEMember;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.collections.RefList;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DIntersection;
import org.corebounce.lib3d2.C3DIntersectionRaster;
import org.corebounce.lib3d2.IC3DGraphNode;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.IC3DMutableObject;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.IC3DSampler;
import org.corebounce.lib3d2.IC3DUIVertexProvider;
import org.corebounce.lib3d2.IHeightmapAlignable;
import org.corebounce.lib3d2.buffers.BuffersToBufferObjectSpan;
import org.corebounce.lib3d2.buffers.BuffersToTypesSet;
import org.corebounce.lib3d2.buffers.C3DBufferMaterial;
import org.corebounce.lib3d2.buffers.C3DBufferObjects;
import org.corebounce.lib3d2.buffers.IC3DBufferObject;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.lib3d2.units.C3DBufferContentUnit;
import org.corebounce.math.BasisUtilities;
import org.corebounce.math.Matrix4x4f;
import org.corebounce.math.OverlapUtilities;
import org.corebounce.math.Utilities3D;
import org.corebounce.math.Vector3Df;
import org.corebounce.util.TextUtilities;
import org.corebounce.util.UUIDGen;
import org.eclipse.jface.resource.ImageDescriptor;

@CEContainer
public abstract class CEGraphNode extends AbstractDerivableSource implements IC3DGraphNode, Comparable<CEGraphNode>, ICELayerObjectHeightmapAlignable, IC3DBufferObject, IC3DMutableObject, IC3DUIVertexProvider {

	/**
	 * Held by reference: the constructor stores the caller's array and moves write into it, so
	 * whoever shares the array shares the position.
	 */
	@CEMember
	private float[] position;
	@Deprecated
	@CEMember
	private HashMap<String, UUID> attr2source;
	/**
	 * Created lazily by getUUID; after resetUUID the next call issues a new one.
	 */
	@CEMember
	private UUID uuid;
	/**
	 * Cache for getBoundingBox; null means it must be rebuilt.
	 */
	protected C3DBoundingBox bb;

	public CEGraphNode(CEJournal journal) {
		super(journal.getObject(CEModel.class));
	}

	public CEGraphNode(CEModel model, float[] position) {
		super(model);
		this.position = position;
	}

	public final float[] getPosition() {
		return position;
	}

	/**
	 * Uses x and z only, ignoring height: nodes at (0,5,0) and (3,9,4) are 5 apart.
	 */
	public float distance2D(CEGraphNode o) {
		final float dx = position[0] - o.getPosition()[0];
		final float dy = position[2] - o.getPosition()[2];
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	@Override
	public int compareTo(CEGraphNode o) {
		if (this == o)
			return 0;
		for (int i = 0; i < 3; i++) {
			if (position[i] < o.position[i])
				return -1;
			if (position[i] > o.position[i])
				return 1;
		}
		return 0;
	}

	@Override
	public String toString() {
		return "GraphNode " + TextUtilities.toString(position);
	}

	@Override
	public UUID getUUID() {
		// Every call also clears the deprecated attr2source map.
		if (uuid == null)
			uuid = UUIDGen.newUUID();
		attr2source = null;
		return uuid;
	}

	@Override
	public void resetUUID() {
		uuid = null;
	}

	@Override
	public void alignTo(IC3DSampler s, IHeightmapAlignable.EAlignFunction function, float offset, float[] out, int outIndex) {
		// Only the two projection functions write to out; any other function leaves it untouched.
		// With a sample of 10 and offset 1, PROJECT_ALL puts any node at 11; PROJECT_BELOW raises
		// a node at height 4 to 11 but leaves one at 15 at 15. x and z are copied from the
		// position in both cases.
		if (function != IHeightmapAlignable.EAlignFunction.PROJECT_ALL && function != IHeightmapAlignable.EAlignFunction.PROJECT_BELOW)
			return;
		// setupEnv and sample run together under the sampler's own lock.
		synchronized (s.getLock()) {
			s.setupEnv();
			final float y = s.sample(position[0], position[2]);
			final float h = position[1];
			if (function == IHeightmapAlignable.EAlignFunction.PROJECT_ALL) {
				out[outIndex + 0] = position[0];
				out[outIndex + 1] = y + offset;
				out[outIndex + 2] = position[2];
			} else if (function == IHeightmapAlignable.EAlignFunction.PROJECT_BELOW) {
				out[outIndex + 0] = position[0];
				out[outIndex + 1] = h < y ? y + offset : h;
				out[outIndex + 2] = position[2];
			}
		}
	}

	@Override
	public CEGraphLayer<?,?> getLayer() {
		return (CEGraphLayer<?,?>) super.getLayer();
	}

	@Override
	public C3DBoundingBox getBoundingBox() {
		// The box holds just the position; the assertion compares its first three ext values with
		// the position, which stays true only while each move clears bb.
		if (bb == null) {
			bb = new C3DBoundingBox();
			bb.add(position);
		}
		assert bb.ext[0] == position[0] && bb.ext[1] == position[1] && bb.ext[2] == position[2];
		return bb;
	}

	@Override
	public int getFaceCount() {
		return 0;
	}

	/**
	 * Static scratch storage shared by all nodes; only its first row is used, for the transformed
	 * position.
	 */
	private final static float[][] trivertices = new float[3][3];

	@Override
	public boolean getIntersection(final C3DContext c3dContext, final float[] tinv, IC3DIntersectableObject.IntersectionMode collisionMode, final Collection<IC3DIntersectableObject> rq) {
		final float[][] vec = trivertices;
		Utilities3D.applyMatrix(tinv, getPosition(), 0, vec[0]);
		// The position is mapped by tinv into the query's space and counts as a hit if it lies in
		// the box given by ZERO and ONE.
		if (OverlapUtilities.pointBox3D(Vector3Df.ZERO.c, Vector3Df.ONE.c, vec[0])) {
			if (rq != null)
				rq.add(this);
			return true;
		}
		return false;
	}

	@Override
	public final boolean getIntersection(final C3DIntersectionRaster sampler, IC3DIntersectableObject.IntersectionMode intersectionMode, Collection<IC3DIntersectableObject> rq) {
		if (!sampler.containsVertex(new Vector3Df(getPosition())))
			return false;
		if (rq != null)
			rq.add(this);
		return true;
	}

	@Override
	public boolean getRayIntersection(C3DContext c3dContext, float[] tinv, IC3DIntersectableObject.IntersectionModeRay intersectionModeRay, Vector3Df rq0, Vector3Df rq1, IC3DIntersectableObject.RayIntersectionResult rayIntersectionResult) {
		boolean ret = false;
		// Reuses the point test without collecting results; on a hit the position is reported as
		// the intersection point, with its distance computed from the two ray points.
		if (getIntersection(c3dContext, tinv, IC3DIntersectableObject.IntersectionMode.INTERSECTS_OBJECT, null)) {
			Vector3Df v0 = new Vector3Df(getPosition());
			rayIntersectionResult.add(this, IC3DIntersectableObject.RayIntersectionResult.computeDistance(rq0, rq1, v0), v0, 1f);
			ret = true;
		}
		return ret;
	}

	@Override
	public boolean intersectsRay(Vector3Df v0, Vector3Df v1) {
		return C3DIntersection.intersectsRayBBox(getBoundingBox(), v0, v1);
	}

	@Override
	public final int getVertexCount() {
		// A node is exactly one vertex, three floats in the copy methods below.
		return 1;
	}

	@Override
	public final void copyVertices(float[] out, int idx) {
		out[idx++] = position[0];
		out[idx++] = position[1];
		out[idx++] = position[2];
	}

	@Override
	public final void copyVertices(double[] out, int idx, C3DOrigin<?> o) {
		// Each coordinate is converted from render space to world coordinates through the given
		// origin.
		out[idx++] = o.render2wcX(position[0]);
		out[idx++] = o.render2wcY(position[1]);
		out[idx++] = o.render2wcZ(position[2]);
	}

	@Override
	public void updateVertices(float[] updateVertices, int offset) {
		// After the move, a node with a layer reports a TRANSFORMED change for itself and for its
		// incident edges, so the edges are refreshed too.
		updateVerticesNoUpdate(updateVertices, offset);
		CEGraphLayer<?,?> layer = getLayer();
		if (layer != null) {
			getModel().getChangeCore().change(ChangeCore.Change.TRANSFORMED, layer, this);
			getModel().getChangeCore().change(ChangeCore.Change.TRANSFORMED, layer, (Collection) layer.getGraphContext()._getNode2Seg().get(this));
		}
		resetBoundingBox();
	}

	public void updateVerticesNoUpdate(float[] updateVertices, int offset) {
		// Moves without change notification and clears the cached boxes of the node and of each
		// incident edge; a node without a layer only updates itself.
		bb = null;
		position[0] = updateVertices[offset + 0];
		position[1] = updateVertices[offset + 1];
		position[2] = updateVertices[offset + 2];
		final List<CEGraphEdge> list = getLayer() != null ? (List<CEGraphEdge>) (List) getLayer().getGraphContext()._getNode2Seg().get(this) : null;
		if (list != null)
			for (CEGraphEdge edge : list.toArray(new CEGraphEdge[list.size()])) {
				edge.resetBoundingBox();
			}
	}

	@Override
	public void relocate(double dx, double dy, double dz) {
		bb = null;
		// The double offsets are added to float coordinates, so each result is rounded to float
		// precision.
		position[0] += dx;
		position[1] += dy;
		position[2] += dz;
		final List<CEGraphEdge> list = getLayer() != null ? (List<CEGraphEdge>) (List) getLayer().getGraphContext()._getNode2Seg().get(this) : null;
		if (list != null)
			for (CEGraphEdge edge : list.toArray(new CEGraphEdge[list.size()])) {
				edge.resetBoundingBox();
			}
	}

	@Override
	public boolean fillBuffers(C3DContext context, C3DBufferObjects[] bos, BuffersToBufferObjectSpan span, BuffersToTypesSet fillTypes, RefList<C3DBufferMaterial> fillMaterials, IC3DBufferObject.FillType fillType,
			BuffersToBufferObjectSpan bufferSpansOut) {
		// Without a type filter, or when the filter asks for NODES vertices, the vertex buffer
		// grows by one element, SEL advances by one, and the three coordinates are written between
		// begin and end. Any other filter writes nothing, and the result is true in both cases.
		if (fillTypes == null || fillTypes.buffersHaveType(C3DBufferContentUnit.Buffers.NODES, C3DBufferObjects.Type.VERTEX)) {
			final int bufferIdx = C3DBufferContentUnit.Buffers.NODES.ordinal();
			final C3DBufferObjects b = bos[bufferIdx];
			final C3DBufferObjects.C3DBufferObject vertices = b.getBufferObject(C3DBufferObjects.Type.VERTEX).growElements(1);
			b.begin(span, bufferIdx, fillType);
			b.getBufferObject(C3DBufferObjects.Type.SEL).growElementsAndSeek(1);
			vertices.putFloats(position, 0, 3);
			b.end(span, bufferIdx, fillType);
			return true;
		}
		return true;
	}

	@Override
	public void markUsedBuffers(BuffersToTypesSet bufferTypes, boolean forHT) {
		// A node only ever contributes vertices to the NODES buffer.
		bufferTypes.addTypeToBuffers(C3DBufferContentUnit.Buffers.NODES, C3DBufferObjects.Type.VERTEX);
	}

	@Override
	public void updateBufferWithValue(C3DContext context, C3DBufferObjects[] bos, BuffersToBufferObjectSpan span, int bufferIndex, C3DBufferObjects.Type type, float value) {
		float[] ids;
		CEGraphLayer<?,?> l = getLayer();
		// Nothing is written for a node on a hidden layer.
		if (l != null && !l.isVisible())
			return;
		if (type == C3DBufferObjects.Type.IDs) {
			ids = packLayerAndVariant();
			if (!span.isSpanEmpty(bufferIndex))
				bos[bufferIndex].getBufferObject(type).replace(span, bufferIndex, ids);
			return;
		}
		// In initial wireframe mode the CUSTOM highlight value becomes a packed color: the user
		// color when set, else the palette color, with the flag saying which.
		if (context.getInitialUiMode() == IRenderer.Mode.M_WIREFRAME && getLayer() != null && value == C3DBufferContentUnit.HighlightColor.CUSTOM.getFloat()) {
			C3DColor c = getUserColor();
			value = C3DBufferContentUnit.packRgbColor(c != null ? c : getPaletteColor(), c != null, 0);
		}
		// Writes are skipped when the span for this buffer is empty.
		if (!span.isSpanEmpty(bufferIndex))
			bos[bufferIndex].getBufferObject(type).replace(span, bufferIndex, value);
	}

	@Override
	public Matrix4x4f getBasisTransformation() {
		return BasisUtilities.CARTESIAN_BASIS;
	}

	public abstract void handleLegacyAttributes();

	@Override
	public ImageDescriptor getImageDescriptor(Object o) {
		return null;
	}

	public abstract CEGraphNode copy();

	public final void resetBoundingBox() {
		this.bb = null;
	}

	public List<? extends IC3DObject> getConnectedEdges() {
		// Null for a node without a layer; otherwise the incident edge list from the layer's
		// context, which is null for a node that map does not contain.
		final CEGraphLayer<?,?> layer = getLayer();
		if (layer == null)
			return null;
		return (List) layer.getGraphContext()._getNode2Seg().get(this);
	}
}
