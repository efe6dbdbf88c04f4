// Stand-in for the 3D library's GPU geometry (org.corebounce.lib3d2.buffers): plain, lets the plug-in's code run.
package org.corebounce.lib3d2.buffers;

import java.util.Collection;

import org.corebounce.collections.RefList;
import org.corebounce.collections.Tuple2;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DIntersection;
import org.corebounce.lib3d2.C3DIntersectionRaster;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.math.Matrix4x4f;
import org.corebounce.math.OverlapUtilities;
import org.corebounce.math.Utilities3D;
import org.corebounce.math.Vector3D;
import org.corebounce.math.Vector3Df;

/** Positions, bounds, relocation and the ray pick of edges work on the container's arrays; the GPU side is absent. */
public class C3DBufferGeometry {
	public static class Component {
		public C3DBufferGeometry getGeometry() {
			return null;
		}
	}

	public static class Components {
	}

	public static class Face {
	}

	public static class Edge {
	}

	public static class Vertex {
	}

	private final IC3DGeometryContainer container;
	private C3DBoundingBox bb;
	private boolean closedPolygon = true;

	public C3DBufferGeometry(IC3DGeometryContainer container) {
		this.container = container;
	}

	public IC3DGeometryContainer getContainer() {
		return container;
	}

	private float[] positions() {
		float[][] attr = container.getVertexAttr();
		return attr == null || attr.length == 0 || attr[0] == null ? new float[0] : attr[0];
	}

	public void refresh() {
		bb = null;
	}

	public void update() {
		bb = null;
	}

	public boolean isValid() {
		return positions().length >= 3;
	}

	public C3DBoundingBox getBoundingBox() {
		if (bb == null)
			bb = new C3DBoundingBox(positions());
		return bb;
	}

	public int getVertexCount() {
		return positions().length / 3;
	}

	public int getFaceCount() {
		int[][] faces = container.getFaces();
		return faces == null || faces.length == 0 || faces[0] == null ? 0 : faces[0].length;
	}

	public int getEdgeCount() {
		int[][] indices = container.getIndices();
		return indices == null || indices.length == 0 || indices[0] == null ? 0 : indices[0].length;
	}

	public void copyVertices(float[] out, int offset) {
		float[] p = positions();
		System.arraycopy(p, 0, out, offset, p.length);
	}

	public void copyVertices(double[] out, int offset, C3DOrigin<?> origin) {
		float[] p = positions();
		for (int i = 0; i + 2 < p.length; i += 3) {
			out[offset + i] = origin.render2wcX(p[i]);
			out[offset + i + 1] = origin.render2wcY(p[i + 1]);
			out[offset + i + 2] = origin.render2wcZ(p[i + 2]);
		}
	}

	public void updateVertices(float[] vertices, int offset) {
		float[] p = positions();
		System.arraycopy(vertices, offset, p, 0, p.length);
		bb = null;
	}

	public void relocate(double dx, double dy, double dz) {
		float[] p = positions();
		for (int i = 0; i + 2 < p.length; i += 3) {
			p[i] += dx;
			p[i + 1] += dy;
			p[i + 2] += dz;
		}
		bb = null;
	}

	public boolean intersectsRay(Vector3Df origin, Vector3Df direction) {
		return C3DIntersection.intersectsRayBBox(getBoundingBox(), origin, direction);
	}

	public Vector3Df getSamplingPosInXZPlane(IC3DConvexifier convexifier) {
		return getBoundingBox().getBottomCenter();
	}

	public boolean getIsClosedPolygon() {
		return closedPolygon;
	}

	public void setIsClosedPolygon(boolean closedPolygon) {
		this.closedPolygon = closedPolygon;
	}

	public Matrix4x4f getBasisTransformation() {
		return Matrix4x4f.identity();
	}

	public Tuple2<Vector3D, Double> getCenterOfMassAndArea() {
		return null;
	}

	public Vector3Df[] getNormals() {
		return new Vector3Df[0];
	}

	public Components getComponents() {
		return null;
	}

	public Face getFace(int faceIndex) {
		return null;
	}

	public Edge getEdge(int edgeIndex) {
		return null;
	}

	public Edge getEdge(int faceIndex, int edgeIndex) {
		return null;
	}

	public Vertex getVertex(int vertexIndex) {
		return null;
	}

	public Vertex getVertex(int faceIndex, int vertexIndex) {
		return null;
	}

	public boolean getIntersection(C3DIntersectionRaster raster, IC3DIntersectableObject.IntersectionMode mode, Collection<IC3DIntersectableObject> result) {
		return false;
	}

	public boolean getIntersection(C3DContext context, float[] transform, IC3DIntersectableObject.IntersectionMode mode, Collection<IC3DIntersectableObject> result) {
		return false;
	}

	/** true if an edge of a face lies in the pick frustum, which transform maps to the unit box. */
	public boolean getRayIntersection(C3DContext context, float[] transform, IC3DIntersectableObject.IntersectionModeRay mode, Vector3Df rayOrigin, Vector3Df rayDirection,
			IC3DIntersectableObject.RayIntersectionResult result) {
		int[][] faces = container.getFaces(), indices = container.getIndices();
		float[] p = positions(), a = new float[3], b = new float[3], center = {0, 0, 0}, half = {1, 1, 1};
		for (int f = 0, start = 0; faces != null && faces.length > 0 && f < faces[0].length; start += faces[0][f++]) {
			for (int k = 0, n = faces[0][f]; k < n; k++) {
				Utilities3D.applyMatrix(transform, p, indices[0][start + k] * 3, a);
				Utilities3D.applyMatrix(transform, p, indices[0][start + (k + 1) % n] * 3, b);
				if (OverlapUtilities.lineBox3D(center, half, a, b))
					return true;
			}
		}
		return false;
	}

	public boolean fillBuffers(C3DContext context, C3DBufferObjects[] buffers, BuffersToBufferObjectSpan span, BuffersToTypesSet types, RefList<C3DBufferMaterial> materials,
			IC3DBufferObject.FillType fill, BuffersToBufferObjectSpan spansOut, Object filter) {
		return true;
	}

	public void markUsedBuffers(BuffersToTypesSet types, int mask, boolean flag) {
	}

	public void updateBufferWithValue(C3DContext context, C3DBufferObjects[] buffers, BuffersToBufferObjectSpan span, int buffer, C3DBufferObjects.Type type, float value) {
	}

	public void updateBufferWithValues(C3DBufferObjects[] buffers, BuffersToBufferObjectSpan span, int buffer, C3DBufferObjects.Type type, float[] values) {
	}
}
