/*
 * Holds a mesh as parallel journaled arrays: vertex attributes, index lists, face tables and
 * materials. It mirrors these arrays into a C3DBufferGeometry, which answers rendering, picking
 * and measurement queries. The direct constructor builds and refreshes that geometry at once. The
 * journal path lets handle() collect members, including legacy ones parked in static temporaries,
 * and then postDeserialized calls init to move them into the model's attribute map, fill defaults
 * and rebuild the geometry. Mutators replace whole arrays and refresh the buffer geometry, with
 * optional change notification. The nested Material resolves texture paths in the project's assets
 * and loads GL texture handles lazily.
 */
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IMaterialFactory;
import com.esri.prt.clients.ce.ThreadSafeDomain;
import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.CEOperation;
import com.talmetra.cejournal.CETransactionException;
import com.talmetra.cejournal.ICEContainer;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cejournal.annotation.CEMember;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.lang.cga.CEProjectFolders;

import java.io.File;
import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import javax.media.opengl.GL4;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.collections.RefList;
import org.corebounce.collections.SortedIntSet;
import org.corebounce.collections.Tuple2;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DIntersectionRaster;
import org.corebounce.lib3d2.C3DUtilities;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.IC3DSampler;
import org.corebounce.lib3d2.IC3DUIEdgeProvider;
import org.corebounce.lib3d2.IHeightmapAlignable;
import org.corebounce.lib3d2.buffers.BuffersToBufferObjectSpan;
import org.corebounce.lib3d2.buffers.BuffersToTypesSet;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.buffers.C3DBufferMaterial;
import org.corebounce.lib3d2.buffers.C3DBufferObjects;
import org.corebounce.lib3d2.buffers.C3DGeometryData;
import org.corebounce.lib3d2.buffers.GeometryContract;
import org.corebounce.lib3d2.buffers.IC3DBufferObject;
import org.corebounce.lib3d2.buffers.IC3DConvexifier;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;
import org.corebounce.lib3d2.buffers.IC3DMaterial;
import org.corebounce.lib3d2.misc.C3DAssets;
import org.corebounce.lib3d2.misc.C3DGLTexture;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.lib3d2.trans.IC3DCenterOfMassProvider;
import org.corebounce.lib3d2.units.C3DBufferContentUnit;
import org.corebounce.math.Matrix4x4f;
import org.corebounce.math.Utilities3D;
import org.corebounce.math.Vector3D;
import org.corebounce.math.Vector3Df;
import org.corebounce.rcp.Log;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.TextUtilities;
import org.corebounce.util.UUIDGen;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class CEGeometry extends AbstractDerivableSource implements IC3DBufferObject, ICEContainer, ICELayerObjectHeightmapAlignable, IC3DGeometryContainer, IC3DCenterOfMassProvider, IC3DUIEdgeProvider {

	private static final Log LOG = Activator.getDefault().log;
	
	public static final String AB_ENCLOSED = "enclosed";
	
	/**
	 * Slot 0 holds xyz positions, three floats per vertex. Slot 1, when present, holds texture
	 * coordinates, two floats per vertex, as read by getTexcoord and hasTextures.
	 */
	@CEMember protected float[][] vertexAttr;
	/**
	 * Slot 0 indexes positions in vertexAttr[0]; slot 1 indexes texture coordinates. Consecutive
	 * runs of entries form faces, with run lengths taken from faces[0].
	 */
	@CEMember protected int[][] indices;
	/**
	 * Slot 0 holds the vertex count of each face. Slot 1 holds the first face index of each
	 * material. The optional slot 2 holds hole counts.
	 */
	@CEMember protected int[][] faces;
	/**
	 * Indexed by material position; getMaterial maps a face to one of these through faces[1].
	 */
	@CEMember protected Material[] materials;
	/**
	 * Assigned lazily by getUUID when null, so a value of null means that no id has been assigned
	 * yet.
	 */
	@CEMember private UUID uuid;
	
	/**
	 * Not a journal member, so it is rebuilt from the arrays in init after deserialization and is
	 * never restored directly.
	 */
	private C3DBufferGeometry geometry;
	/**
	 * Set by dispose and reported by isDisposed; no other member of this class reads it.
	 */
	protected boolean disposed;

	// temporary fields for loading
	private static String tmpSmRuleFile;
	/**
	 * These loading temporaries are static and therefore shared by all instances. The journal
	 * constructor clears them, handleLegacyRuleMember fills them, and init copies them into the
	 * attribute map of the object being initialised.
	 */
	private static Integer tmpSmSeed;
	private static String tmpSmShapeSymbol;
	private static Map<String, UUID> tmpAttr2source;

	/**
	 * The arrays are used as given, not copied. vertexAttr[0] is replaced by the result of
	 * Utilities3D.cleanup, so the caller's outer array is modified.
	 */
	public CEGeometry(CEModel model, String label, float[][] vertexAttr, int[][] indices, int[][] faces, Material[] materials, UUID uuid) {
		super(model);
		vertexAttr[0] = Utilities3D.cleanup(vertexAttr[0], indices[0]);
		this.vertexAttr = vertexAttr;
		this.indices = indices;
		this.faces = faces;
		this.materials = materials;
		this.uuid = uuid;
		// The contract check runs only when assertions are enabled, after all four arrays are
		// assigned.
		assert GeometryContract.check(this);
		
		// The buffer geometry reads this object's arrays, so it must be created after they are set
		// and refreshed before any query.
		geometry = new C3DBufferGeometry(this);
		geometry.refresh();
		// Called for its side effect: a null uuid gets a fresh value here.
		getUUID(); // makes sure the id is assigned
		
		setLabel(label);
	}
	
	public CEGeometry(CEJournal journal) {
		super(journal);
		// Clears leftover legacy values from an earlier load, so that init does not copy them onto
		// this object.
		clearTmps();
	}

	/**
	 * Treats all vertices as one face. For example, 12 floats give {4}, which is one face with
	 * four vertices. An empty array gives an empty count list.
	 */
	protected static int[] getDefaultCounts(float[] vertices) {
		return vertices.length > 0 ? new int[] {vertices.length / 3} : ClassUtilities.EMPTY_intA.clone();
	}

	/**
	 * Produces the identity index list 0, 1, ..., n-1 for n = length/3 vertices.
	 */
	protected static int[] getDefaultIndices(float[] vertices) {
		return ArrayUtilities.countUp(vertices.length / 3).clone();
	}

	protected static Material[] getDefaultMaterials() {
		return new Material[] {new Material()};
	}

	/**
	 * Yields {0}, which means one material whose faces start at face 0.
	 */
	protected static int[] getDefaultMaterialIndices() {
		return new int[1];
	}

	private static void clearTmps() {
		tmpSmShapeSymbol = null;
		tmpSmRuleFile = null;
		tmpSmSeed = null;
		tmpAttr2source = null;
	}

	/**
	 * Runs after deserialization. Legacy rule values go into the attribute map through
	 * putNoUpdate. Missing arrays are defaulted, positions are cleaned, and the buffer geometry is
	 * rebuilt. It does not call refresh.
	 */
	@Override
	public void init(IProgressMonitor monitor) {		
		// Each legacy rule value is written only when it was present in the journal. The seed is
		// stored as a double.
		if (tmpSmShapeSymbol != null)
			getModel().getAttributeMap().putNoUpdate(this, "/ce/rule/startRule", tmpSmShapeSymbol);
		if (tmpSmRuleFile != null)
			getModel().getAttributeMap().putNoUpdate(this, "/ce/rule/ruleFile", tmpSmRuleFile);
		if (tmpSmSeed != null)
			getModel().getAttributeMap().putNoUpdate(this, "/ce/rule/randomSeed", tmpSmSeed.doubleValue());
		if (tmpAttr2source != null)
			//XXX the "/ce/rule/" string should become a constant somewhere
			for (Map.Entry<String, UUID> entry : tmpAttr2source.entrySet())
				if (entry.getValue() != null)
					getModel().getAttributeMap().putNoUpdate(this, "/ce/rule/" + entry.getKey() + ".src", UUIDGen.asBinaryString(entry.getValue()));

		// The defaults assume a single polygon over all vertices in order. The faces default
		// depends on indices only indirectly, through vertexAttr[0].
		if (indices == null)
			this.indices = new int[][] {ArrayUtilities.countUp(vertexAttr[0].length / 3)};
		if (faces == null)
			this.faces = new int[][] {getDefaultCounts(vertexAttr[0])};
		// A face table without a material slot gets {0}, so that every face maps to material 0.
		if (faces.length == 1)
			faces = new int[][] {faces[0], new int[1]};
		if (materials == null)
			this.materials = new Material[] {new Material((String) null)};

		// Cleanup runs on every load, just as in the direct constructor.
		vertexAttr[0] = Utilities3D.cleanup(vertexAttr[0], indices[0]);
		
		assert GeometryContract.check(this);
		// The new geometry replaces any previous one; it is not refreshed here.
		geometry = new C3DBufferGeometry(this);
	}

	@Override
	public void dispose() {
		if (this.materials != null)
			disposeMaterials();
		// Marked disposed before the superclass disposal runs. disposeMaterials leaves a single
		// fresh material behind.
		disposed = true;
		
		super.dispose();
	}
	
	@Override
	public boolean isDisposed() {
		return disposed;
	}
	
	/**
	 * Legacy member handling has already happened in handle(), so init only has to finish the
	 * object.
	 */
	@Override
	public void postDeserialized(CEJournal journal, IProgressMonitor monitor) throws CETransactionException {
		init(monitor);
	}

	@Override
	public void preSerialize(CEJournal journal) {
	}
	
	/**
	 * Takes vertex attributes, indices and faces from data; the two-argument overload replaces
	 * only the materials.
	 */
	public final void set(C3DGeometryData<Material> data) {
		set(data.getVertexAttr(), data.getIndices(), data.getFaces(), data.getMaterials());
	}

	public final void set(C3DGeometryData<Material> data, Material[] materials) {
		set(data.getVertexAttr(), data.getIndices(), data.getFaces(), materials);
	}

	/**
	 * Assigns the arrays, then rebuilds the buffer geometry and posts an ADDED change for the
	 * layer.
	 */
	public final void set(float[][] vertexAttr, int[][] indices, int[][] faces, Material[] materials) {
		setNoRefresh(vertexAttr, indices, faces, materials);
		refresh();
	}

	/**
	 * Assigns the arrays without rebuilding. Queries on the buffer geometry may stay stale until
	 * refresh or refreshNoCC is called.
	 */
	public final void setNoRefresh(float[][] vertexAttr, int[][] indices, int[][] faces, Material[] materials) {
		this.vertexAttr = vertexAttr;
		this.indices = indices;
		this.faces = faces;
		this.materials = materials;
		assert GeometryContract.check(this);
	}

	/**
	 * Skips both the contract check and the refresh.
	 */
	public final void setMaterialsNoRefresh(Material[] materials) {
		this.materials = materials;
	}
	
	/**
	 * Builds a positions-only mesh: one untextured material, a material start table of {0}, and
	 * the given hole counts as slot 2.
	 */
	public static void setNoVertexAttr(CEGeometry geometry, float[] vertices, int[] indices, int[] counts, int[] holeCounts) {
		geometry.set(new float[][] {vertices}, new int[][] {indices}, new int[][] {counts, new int[1], holeCounts}, new Material[] {new Material((String) null)});
	}

	/**
	 * Texture coordinates and texture indices go into slot 1 of their arrays. materialIndices
	 * become faces[1], the material start table.
	 */
	public static void setNoVertexAttrTex(CEGeometry geometry, float[] vertices, float[] textures, int[] indices, int[] textureIndices, int[] counts,
			int[] holeCounts, int[] materialIndices, Material[] materials) {
		geometry.set(new float[][] {vertices, textures}, new int[][] {indices, textureIndices}, new int[][] {counts, materialIndices, holeCounts}, materials);
	}

	public static void setMaterials(CEGeometry geometry, Material[] materials) {
		geometry.set(geometry.getVertexAttr(), geometry.getIndices(), geometry.getFaces(), materials);
	}

	/**
	 * Clones only the outer faces array, so the original table keeps its material slot while the
	 * new one gets the given start indices.
	 */
	public static void setMaterials(CEGeometry geometry, Material[] materials, int[] indices) {
		int[][] faces = geometry.getFaces().clone();
		faces[1] = indices;
		geometry.set(geometry.getVertexAttr(), geometry.getIndices(), faces, materials);
	}

	/**
	 * Refreshes the buffer contents after in-place changes and posts a TRANSFORMED change. refresh
	 * is used instead when the arrays themselves were replaced.
	 */
	public void update() {
		geometry.update();
		getModel().getChangeCore().change(ChangeCore.Change.TRANSFORMED, getLayer(), this);
	}

	public void updateNoCC() {
		geometry.update();
	}

	/**
	 * Posts ADDED rather than TRANSFORMED, so listeners treat the object as new.
	 */
	public void refresh() {
		geometry.refresh();
		getModel().getChangeCore().change(ChangeCore.Change.ADDED, getLayer(), this);
	}

	public void refreshNoCC() {
		geometry.refresh();
	}

	@Override
	public final float[][] getVertexAttr() {
		return vertexAttr;
	}

	public final int[][] getIndices() {
		return indices;
	}

	public final int[][] getFaces() {
		return faces;
	}

	@Override public Material[] getMaterials() {
		return materials;
	}

	/**
	 * Scans the sorted start indices for the first start past faceIndex. The material before it
	 * owns the face. With faces[1] = {0, 4, 10}, face 6 stops at k=2 and returns materials[1].
	 * Face 12 ends the scan and returns the last material.
	 */
	@Override
	public Material getMaterial(int faceIndex) {
		// faces[1] holds the first face index of each material
		int[] materialStarts = faces[1];
		for (int k=0;k<materialStarts.length;k++) {
			if (materialStarts[k] > faceIndex) {
				return materials[k-1];
			}
		}
		return materials[materialStarts.length - 1];
	}
	
	/**
	 * Uses the same scan as getMaterial but returns the position instead of the material: face 6
	 * in the example above gives 1.
	 */
	@Override
	public int getMaterialIndex(int faceIndex) {
		int[] materialStarts = faces[1];
		for (int k=0;k<materialStarts.length;k++) {
			if (materialStarts[k] > faceIndex) {
				return k-1;
			}
		}
		return materialStarts.length - 1;
	}
	
	/**
	 * A missing, null or empty texture coordinate slot each count as untextured.
	 */
	public final boolean hasTextures() {
		if (vertexAttr.length <= 1)
			return false;
		if (vertexAttr[1] == null)
			return false;
		if (vertexAttr[1].length == 0)
			return false;
		return true;
	}

	/**
	 * A face table without slot 2, or with a null or empty slot 2, counts as having no holes.
	 */
	public final boolean hasHoles() {
		if (faces.length <= 2)
			return false;
		if (faces[2] == null)
			return false;
		if (faces[2].length == 0)
			return false;
		return true;
	}

	/**
	 * Each old material is disposed. The array is then replaced by a single untextured material,
	 * so materials is never left null.
	 */
	public final void disposeMaterials() {
		if (this.materials != null)
			for (Material material : materials) {
				C3DUtilities.dispose(material);
			}
		this.materials = new Material[] {new Material((String) null)};
	}

	@Override
	public final UUID getUUID() {
		if (uuid == null)
			uuid = UUIDGen.newUUID();
		return uuid;
	}
	
	/**
	 * Clearing the model's object caches lets lookups by id drop the old value. The next getUUID
	 * call creates a new id.
	 */
	@Override
	public final void resetUUID() {
		uuid = null;
		getModel().clearObjectCaches();
	}

	@Override
	public final CEGeometryLayer<?> getLayer() {
		return (CEGeometryLayer<?>) super.getLayer();
	}
	
	/**
	 * Writes heights into zwta, three floats per vertex starting at zwtaOffset, and changes only
	 * the y entry of each vertex. Vertices are sampled by their x and z positions.
	 */
	@Override
	public void alignTo(IC3DSampler sampler, IHeightmapAlignable.EAlignFunction alignFunction, float yOffset, float[] zwta, int zwtaOffset) {
		// Collects each vertex referenced by any face once, in sorted order. Shared vertices are
		// therefore sampled and written only once.
		SortedIntSet uints = new SortedIntSet();
		int n = faces[0].length; 
		int i = 0, e;
		for (int f = 0; f < n; f++) {
			e = i + faces[0][f];
			while (i < e) {
				uints.add(indices[0][i++]);
			}
		}
		int size = uints.size();
		float[] vertices = vertexAttr[0];
		float[] samples = new float[size];
		
		// collect samples
		int sampleIdx = 0;
		// Sampling happens under the sampler's lock after setupEnv. The samples array follows the
		// same sorted order that later loops use to index it.
		synchronized (sampler.getLock()) {
			sampler.setupEnv();
			for (int uint : uints.sorted()) {
				samples[sampleIdx++] = sampler.sample(vertices[3 * uint], vertices[3 * uint + 2]);
			}
		}
		
		float aggHeight = 0;
		// PROJECT_ALL sets each y to its sample plus yOffset. PROJECT_BELOW raises only vertices
		// lying below the sample, and keeps the others at their current y without the offset.
		switch (alignFunction) {
			case PROJECT_ALL:
				sampleIdx = 0;
				for (int uint : uints.sorted()) {
					zwta[zwtaOffset + 3 * uint + 1] = samples[sampleIdx++] + yOffset;
				}
				break;
			case PROJECT_BELOW:
				sampleIdx = 0;
				for (int uint : uints.sorted()) {
					float sampledHeight = samples[sampleIdx++];
					if (sampledHeight > vertices[3 * uint + 1]) {
						zwta[zwtaOffset + 3 * uint + 1] = sampledHeight + yOffset;
					} else {
						zwta[zwtaOffset + 3 * uint + 1] = vertices[3 * uint + 1];
					}
				}
				break;
			// Averages the current vertex heights, not the samples, and gives every vertex that
			// average plus yOffset.
			case PROJECT_TO_OBJ_AVG:
				aggHeight = 0;
				for (int uint : uints.sorted()) {
					aggHeight += vertices[3 * uint + 1];
				}
				aggHeight = aggHeight / uints.size() + yOffset;
				for (int uint : uints.sorted()) {
					zwta[zwtaOffset + 3 * uint + 1] = aggHeight;
				}
				break;
			// The TRANSLATE modes compute one shift from the differences between sample and
			// height. For example, samples 5 and 7 over heights 4 and 4 give 2 for the average, 3
			// for the maximum and 1 for the minimum.
			case TRANSLATE_TO_AVG:
				aggHeight = 0;
				sampleIdx = 0;
				for (int uint : uints.sorted()) {
					aggHeight += samples[sampleIdx++] - vertices[3 * uint + 1];
				}
				aggHeight = aggHeight / size;
				break;
			case TRANSLATE_TO_MAX:
				aggHeight = -Float.MAX_VALUE;
				sampleIdx = 0;
				for (int uint : uints.sorted()) {
					float deltaHeight = samples[sampleIdx++] - vertices[3 * uint + 1]; 
					if (deltaHeight > aggHeight) {
						aggHeight = deltaHeight;
					}
				}
				break;
			case TRANSLATE_TO_MIN:
				aggHeight = Float.MAX_VALUE;
				sampleIdx = 0;
				for (int uint : uints.sorted()) {
					float deltaHeight = samples[sampleIdx++] - vertices[3 * uint + 1]; 
					if (deltaHeight < aggHeight) {
						aggHeight = deltaHeight;
					}
				}
				break;
		}
		
		// Adds the shift plus yOffset to whatever zwta already holds, so the caller must prefill
		// it. The PROJECT modes have already written their values directly.
		switch (alignFunction) {
			case TRANSLATE_TO_AVG:
			case TRANSLATE_TO_MAX:
			case TRANSLATE_TO_MIN:
				aggHeight += yOffset;
				for (int uint : uints.sorted()) {
					zwta[zwtaOffset + 3 * uint + 1] += aggHeight;
				}
				break;
		}
	}

	/**
	 * Returns the axis aligned bounding box of this primitive object in object coordinates.
	 * @return the axis aligned bounding box of this primitive object in object coordinates.
	 */
	public C3DBoundingBox getBoundingBox() {
		return geometry.getBoundingBox();
	}

	/**
	 * Returns the number of faces.
	 * @return the number of faces.
	 */
	public final int getFaceCount() {
		return geometry.getFaceCount();
	}

	/**
	 * Returns the number of vertices.
	 * @return the number of vertices.
	 */
	public final int getVertexCount() {
		return geometry.getVertexCount();
	}
	
	/**
	 * Copies the vertices into the specified buffer.
	 * @param buffer the buffer;
	 * @param offset the offset.
	 */
	public final void copyVertices(float[] buffer, int offset) {
		geometry.copyVertices(buffer, offset);
	}

	/**
	 * Copies the vertices into the specified buffer relative to origin.
	 * @param buffer the buffer;
	 * @param offset the offset;
	 * @param origin the origin.
	 */
	public final void copyVertices(double[] buffer, int offset, C3DOrigin<?> origin) {
		geometry.copyVertices(buffer, offset, origin);
	}

	/**
	 * Updates the vertices with content of the specified buffer.
	 * @param buffer the values of the vertices;
	 * @param offset the offset.
	 */
	public final void updateVertices(float[] buffer, int offset) {
		geometry.updateVertices(buffer, offset);
	}

	/**
	 * Shifts all vertices by the specified global coordinates.
	 * @param dx the relative location X;
	 * @param dy the relative location Y;
	 * @param dz the relative location Z.
	 */
	@Override
	public void relocate(double dx, double dy, double dz) {
		geometry.relocate(dx, dy, dz);
	}
	
	/**
	 * Performs an intersection test with specified geometry.
	 * @param glContext the GL context;
	 * @param buffer the transformed origin and basis;
	 * @param mode the intersection mode;
	 * @param result the target collection.
	 * @return true if we have intersection, false otherwise.
	 */
	public final boolean getIntersection(C3DContext glContext, float[] buffer, IC3DIntersectableObject.IntersectionMode mode, Collection<IC3DIntersectableObject> result) {
		return geometry.getIntersection(glContext, buffer, mode, result);
	}

	/**
	 * Performs an intersection test with specified plane.
	 * @param raster the intersection raster;
	 * @param mode the intersection mode;
	 * @param result the target collection.
	 * @return true if we have intersection, false otherwise.
	 */
	public final boolean getIntersection(C3DIntersectionRaster raster, IC3DIntersectableObject.IntersectionMode mode, Collection<IC3DIntersectableObject> result) {
		return geometry.getIntersection(raster, mode, result);
	}

	/**
	 * Performs an intersection test with specified ray.
	 * @param glContext the context;
	 * @param mode the ray mode;
	 * @param position the ray position;
	 * @param direction the direction;
	 * @param result the intersection result.
	 * @return true if we have intersection, false otherwise.
	 */
	public final boolean getRayIntersection(C3DContext glContext,
			float[] buffer,
			IC3DIntersectableObject.IntersectionModeRay mode,
			Vector3Df position,
			Vector3Df direction,
			IC3DIntersectableObject.RayIntersectionResult result) {
		return geometry.getRayIntersection(glContext, buffer, mode, position, direction, result);
	}
	
	/**
	 * Fills the buffers with the content.
	 */
	@Override
	public final boolean fillBuffers(C3DContext glContext, C3DBufferObjects[] buffers, BuffersToBufferObjectSpan matrixSelector, BuffersToTypesSet typesSet, RefList<C3DBufferMaterial> materials, IC3DBufferObject.FillType fillType, BuffersToBufferObjectSpan bboxSelector) {
		return geometry.fillBuffers(glContext, buffers, matrixSelector, typesSet, materials, fillType, bboxSelector, null );
	}
	
	/**
	 * Updates the buffers with content of specified value.
	 */
	@Override
	public final void updateBufferWithValue(C3DContext glContext, C3DBufferObjects[] buffers, BuffersToBufferObjectSpan bufferSelector, int bufferContentIdx, C3DBufferObjects.Type type, float value) {
		// A geometry on a hidden layer leaves the buffers untouched.
		if (getLayer() != null && !getLayer().isVisible()) {
			return;
		}
		// Skipped when the first material carries a texture path and the target is the NV3D
		// content buffer.
		if (materials[0].texturePath != null && bufferContentIdx == C3DBufferContentUnit.Buffers.NV3D.ordinal()) {
			return;
		}
		// ID buffers get the packed layer and variant value; the passed value is ignored.
		if (type == C3DBufferObjects.Type.IDs) {
			geometry.updateBufferWithValues(buffers, bufferSelector, bufferContentIdx, type, packLayerAndVariant());
		} else {
			// The CUSTOM highlight marker is replaced by the layer's cached packed color. On a
			// cache miss, the user color is packed and marked custom, or else the palette color is
			// packed.
			if (getLayer() != null && value == C3DBufferContentUnit.HighlightColor.CUSTOM.getFloat()) {
				CEGeometryLayer layer = getLayer();
				Float packedColor = C3DBufferContentUnit.getPackedRgbColorWithCache(layer);
				if (packedColor != null) {
					value = packedColor;
				} else {
					boolean custom = false;
					C3DColor color = getUserColor();
					if (color == null) {
						color = getPaletteColor();
					} else {
						custom = true;
					}
					value = C3DBufferContentUnit.packRgbColorWithCache(layer, color, custom);
				}
			}
			geometry.updateBufferWithValue(glContext, buffers, bufferSelector, bufferContentIdx, type, value);
		}
	}
	

	@Override
	public void markUsedBuffers(BuffersToTypesSet bufferContentsSet, boolean text3D) {
		geometry.markUsedBuffers(bufferContentsSet, 0xff, text3D);
	}

	/**
	 * Returns the transformation which has a defined position as the origin and an axis aligned set of base vectors.
	 * @return the transformation which has a defined position as the origin and an axis aligned set of base vectors.
	 */
	public final Matrix4x4f getBasisTransformation() {
		return geometry.getBasisTransformation();
	}

	/**
	 * Returns the number of edges.
	 * @return the number of edges.
	 */
	public final int getEdgeCount() {
		return geometry.getEdgeCount();
	}

	/**
	 * Returns the normals.
	 * @return the normals.
	 */
	public final Vector3Df[] getNormals() {
		return geometry.getNormals();
	}
	
	/**
	 * Return the geometry's components.
	 * @return the geometry's components.
	 */
	public final C3DBufferGeometry.Components getComponents() {
		return geometry.getComponents();
	}
	
	/**
	 * Returns the face with the specified index.
	 * @return the face.
	 */
	public final C3DBufferGeometry.Face getFace(int faceIndex) {
		return geometry.getFace(faceIndex);
	}
	
	/**
	 * Returns the edge with the specified index within the specified face.
	 * @return the edge.
	 */
	public final C3DBufferGeometry.Edge getEdge(int faceIndex, int edgeIndex) {
		return geometry.getEdge(faceIndex, edgeIndex);
	}

	/**
	 * Returns the edge with the specified index.
	 * @return the edge.
	 */
	public final C3DBufferGeometry.Edge getEdge(int edgeIndex) {
		return geometry.getEdge(edgeIndex);
	}

	/**
	 * Returns the vertex with the specified index within the specified face.
	 * @return the vertex.
	 */
	public final C3DBufferGeometry.Vertex getVertex(int faceIndex, int vertexIndex) {
		return geometry.getVertex(faceIndex, vertexIndex);
	}

	/**
	 * Returns the vertex with the specified index.
	 * @return the vertex.
	 */
	public final C3DBufferGeometry.Vertex getVertex(int vertexIndex) {
		return geometry.getVertex(vertexIndex);
	}

	/**
	 * Returns if this geometry is valid.
	 * @return true if this geometry is valid, false otherwise.
	 */
	public final boolean isValid() {
		return geometry.isValid();
	}
	
	/**
	 * Positions are stored three floats per vertex, so vertex 2 reads offsets 6, 7 and 8. A new
	 * vector is allocated on each call.
	 */
	public Vector3Df getVertexPosition(int vertexIndex) {
		float[] vertexAttr = getVertexAttr()[0];
		return new Vector3Df(vertexAttr[vertexIndex * 3 + 0], vertexAttr[vertexIndex * 3 + 1], vertexAttr[vertexIndex * 3 + 2]);
	}

	public Vector3Df getVertexPosition(int vertexIndex, Vector3Df position) {
		return getVertexPosition(this, vertexIndex, position);
	}

	/**
	 * Reuses position when it is non-null, which avoids allocation in loops; otherwise a new
	 * vector is returned.
	 */
	public static Vector3Df getVertexPosition(IC3DGeometryContainer geoContainer, int vertexIndex, Vector3Df position) {
		if (position == null) {
			position = new Vector3Df();
		}
		float[] vertexAttr = geoContainer.getVertexAttr()[0];
		position.set(vertexAttr[vertexIndex * 3 + 0], vertexAttr[vertexIndex * 3 + 1], vertexAttr[vertexIndex * 3 + 2]);
		return position;
	}

	/**
	 * Texture coordinates are stored two floats per vertex; z is set to 0. The method requires
	 * vertexAttr[1] to exist.
	 */
	public Vector3Df getTexcoord(int vertexIndex, Vector3Df texCoord) {
		if (texCoord == null) {
			texCoord = new Vector3Df();
		}
		float[] vertexAttr = getVertexAttr()[1];
		texCoord.set(vertexAttr[vertexIndex * 2 + 0], vertexAttr[vertexIndex * 2 + 1], 0);
		return texCoord;
	}

	/**
	 * Returns a new array of the same length. Null and empty entries stay null, and non-file
	 * entries are kept with backslashes turned into slashes.
	 */
	public static String[] cleanTextureNames(String[] textures) {
		String[] result = new String[textures.length];
		for (int i = 0; i < textures.length; i++)
			if ((textures[i] != null) && !textures[i].isEmpty()) {
				String texture = textures[i].replace('\\', '/');
				// A file URI maps to the full workspace path of the first matching workspace file.
				// With no match, the entry stays null.
				if (texture.startsWith("file:")) {
					try {
						URI uri = new URI(texture);
						boolean noQueryAndNoAnchor = uri.getQuery() == null && uri.getFragment() == null;
						// A URI with a query or fragment is rejected through the catch below,
						// which logs a warning and leaves the entry null.
						if (!noQueryAndNoAnchor) {
							throw new IllegalArgumentException();
						}
						IFile[] foundFiles = WorkspaceResources.toIFile(new File(uri));
						if (foundFiles.length > 0) {
							result[i] = TextUtilities.toString(foundFiles[0].getFullPath());
						}
					} catch (Exception e) {
						LOG.warning("Failed to load shape texture '" + texture + "'");
					}
				} else
					result[i] = texture;
			}
		return result;
	}

	// deserialization code
	@Override
	public final void handle(CEOperation op, CEJournal journal, int varIndex, Object content) {
		// The superclass applies the operation first. Member names are then checked for legacy
		// rule and geometry fields.
		super.handle(op, journal, varIndex, content);
		if ((op instanceof CEOperation.SetMember) || (op instanceof CEOperation.SetMembers)) {
			String varName = journal.getString(varIndex);
			handleLegacyRuleMember(varName, content);
			handleLegacyGeometryMember(varName, content);
		}
	}

	/**
	 * Stores old rule fields in the static temporaries until init moves them into the attribute
	 * map. The casts fail if the content has another type.
	 */
	@SuppressWarnings("unchecked")
	private static void handleLegacyRuleMember(String varName, Object content) {
		if ("initialShapeSymbol".equals(varName))
			tmpSmShapeSymbol = (String) content;
		else if("ruleFile".equals(varName))
			tmpSmRuleFile = (String) content;
		else if("seed".equals(varName))
			tmpSmSeed = (Integer) content;
		else if("attr2source".equals(varName))
			tmpAttr2source = (Map<String, UUID>) content;
	}

	/**
	 * Single legacy arrays become slot 0 of the current arrays. textureInfo reads the already
	 * loaded slot 0 values, so it must arrive after vertices, indexes and counts.
	 */
	private void handleLegacyGeometryMember(String varName, Object content) {
		if ("vertices".equals(varName))
			vertexAttr = new float[][] {(float[]) content};
		else if ("indexes".equals(varName))
			indices = new int[][] {(int[]) content};
		else if ("counts".equals(varName))
			faces = new int[][] {(int[]) content};
		else if (("textureInfo".equals(varName))) {
			// Each texture name is joined to basePath with a slash, and a null name gives an
			// untextured material. The texture coordinates, their indices and the face texture
			// indices fill slot 1.
			TextureInfo textureInfo = (TextureInfo) content;
			materials = new Material[textureInfo.textures.length];
			for (int i = 0; i < textureInfo.textures.length; i++) {
				materials[i] = new Material(textureInfo.textures[i] == null ? null : textureInfo.basePath + "/" + textureInfo.textures[i]);
			}
			vertexAttr = new float[][] {vertexAttr[0], textureInfo.texCoords};
			indices = new int[][] {indices[0], textureInfo.tcIndices};
			faces = new int[][] {faces[0], textureInfo.faceTextureIndices};
		}
	}
	
	@Override
	public boolean intersectsRay(Vector3Df position, Vector3Df direction) {
		return  geometry.intersectsRay(position, direction);
	}

	/**
	 * The sampling point is computed in the xz plane with theConvexifier.
	 */
	public Vector3Df getSamplingPoint() {
		return geometry.getSamplingPosInXZPlane(theConvexifier );
	}

	/**
	 * This geometry reports no derivables, and setDerivables ignores its argument.
	 */
	@Override
	public IDerivable[] getDerivables(boolean deferred) {
		return null;
	}

	@Override
	public void setDerivables(IDerivable[] derivables) {}
	
	/**
	 * Appends an empty hole-count slot when the face table has only two slots. Slots 0 and 1 are
	 * kept by reference.
	 */
	public void createHoleArray() {
		if (faces.length < 3) {
			int[][] newFaces = new int[3][];
			newFaces[0] = faces[0];
			newFaces[1] = faces[1];
			newFaces[2] = new int[0];
			faces = newFaces;
		}
	}
	
	/**
	 * Drops slot 2 by building a two-slot table. The old table's slot 2 is nulled first.
	 */
	public void deleteHoleArray() {
		if (faces.length > 2) {
			faces[2] = null;
			int[][] newFaces = new int[2][];
			newFaces[0] = faces[0];
			newFaces[1] = faces[1];
			faces = newFaces;
		}
	}

	/**
	 * Posts a TRANSFORMED change with the given sub-component as the changed object, under this
	 * geometry's layer.
	 */
	public void updateSubComponent(Object subComponent) {
		getModel().getChangeCore().change(ChangeCore.Change.TRANSFORMED, getLayer(), subComponent);
	}

	public void setIsClosedPolygon(boolean closedPolygon) {
		geometry.setIsClosedPolygon(closedPolygon);
	}

	public C3DBufferGeometry getGeometry() {
		return geometry;
	}
	
	public boolean getIsClosedPolygon() {
		return geometry.getIsClosedPolygon();
	}
	
	@Override
	public Tuple2<Vector3D, Double> getCenterOfMassAndArea() {
		return geometry.getCenterOfMassAndArea();
	}

	/**
	 * Old journal container for texture data, consumed only by handleLegacyGeometryMember.
	 */
	@Deprecated
	@CEContainer
	public static final class TextureInfo {
		@CEMember float[] texCoords = ClassUtilities.EMPTY_floatA;
		@CEMember int[] tcIndices;
		@CEMember int[] faceTextureIndices;
		@CEMember String[] textures;
		@CEMember String basePath;

		public TextureInfo(CEJournal journal) {}
	}
	
	/**
	 * Cleans the names first. Each remaining path other than the built-in unknown texture is
	 * resolved to a workspace file and rewritten relative to the current project's assets folder.
	 * Paths that cannot be resolved are logged and become untextured materials.
	 */
	public static final IMaterialFactory<Material> MAT_RESOLVER = new IMaterialFactory<Material>() {
		@Override
		public Material[] create(String[] texturePaths) {
			texturePaths = cleanTextureNames(texturePaths);
			for (int idx = 0; idx < texturePaths.length; ++idx) {
				if (texturePaths[idx] == null)
					continue;
				if(texturePaths[idx].equals("builtin:unknowntexture.png")) {
					continue;
				}
				IFile texturePath = WorkspaceResources.toIFile(texturePaths[idx], true);
				if (texturePath != null) {
					texturePaths[idx] = CEProjectFolders.toString(CEFolder.ASSETS, CEFolder.getCurrentProject(), texturePath);
				} else {
					LOG.warning("Shape texture does not exist: " + texturePaths[idx]);
					texturePaths[idx] = null;
				}
			}
			Material[] mats = new Material[texturePaths.length];
			for (int idx = 0; idx < texturePaths.length; ++idx) {
				mats[idx] = new Material(texturePaths[idx]);
			}
			return mats;
		}
	};
	
	/**
	 * Shared convexifier that delegates to ThreadSafeDomain; getSamplingPoint uses it.
	 */
	public static final IC3DConvexifier theConvexifier = new IC3DConvexifier() {
		@Override
		public float[] convexify(float[] positions) {
			return ThreadSafeDomain.convexify(positions);
		}
	};

	/**
	 * Only texturePath is journaled. The texture handle and alpha flag are rebuilt at run time by
	 * getTextureHandle.
	 */
	@CEContainer
	public static class Material implements IC3DMaterial {
	
		@CEMember
		private String texturePath;

		private boolean hasAlpha = false; 
		private C3DGLTexture.C3DGLTextureHandle textureHandle;

		public Material(String texturePath) {
			this.texturePath = texturePath;
		}

		/**
		 * Copies the path and alpha flag but not the handle, so the copy loads its own texture on
		 * first use.
		 */
		public Material(Material material) {
			this.texturePath = material.texturePath;
			this.hasAlpha = material.hasAlpha;
		}
		
		public Material() {

		}

		public Material(CEJournal journal) {}

		/**
		 * Resolves the path within the current project's assets folder and returns null when no
		 * file is found.
		 */
		private URI getURIIfExisting() {
			IFile texturePath = CEProjectFolders.resolveFile(CEFolder.ASSETS, CEFolder.getCurrentProject(), this.texturePath, true);
			if (texturePath == null) {
				return null;
			}
			return texturePath.getLocationURI();
		}
		
		/**
		 * Creates the handle lazily, and again after its texture has been disposed. Without a path
		 * it returns null, and the alpha flag keeps its last value.
		 */
		public C3DGLTexture.C3DGLTextureHandle getTextureHandle() {
			if (this.textureHandle == null || textureHandle.getNamedObject().isDisposed()) {
				this.textureHandle = null;
				if (this.texturePath != null) {
					this.textureHandle = CETextureCache.newHandle(getURIIfExisting());
					if (this.textureHandle == null) {
						// show unknown texture
						textureHandle = C3DAssets.Frames.UNKNONW_TEXTURE.getGLTexture().newHandle();
					}
					// Alpha is taken from whichever texture was loaded, including the
					// unknown-texture fallback.
					this.hasAlpha = ((C3DGLTexture) textureHandle.getNamedObject()).hasAlpha();
				}
			}
			return this.textureHandle;
		}

		
		// TODO We should get rid of this
		@Override
		public String getWSTexturePath() {
			// A null path or a path with a leading slash is returned unchanged. Other paths are
			// resolved in the assets folder and returned without the slash, or as null when not
			// found.
			if((texturePath == null) || texturePath.startsWith("/"))
				return texturePath;
			IFile texturePath = CEProjectFolders.resolveFile(CEFolder.ASSETS, CEFolder.getCurrentProject(), this.texturePath, true);
			if(texturePath == null)
				return null;

			// workspace relative path without the leading slash
			return texturePath.toString().substring(1);
		}

		// TODO We should get rid of this
		@Override
		public String getWSTexturePathShortened() {
			return texturePath;
		}

		@Override
		public void dispose(GL4 gl) {
			// Clearing the handle makes the next getTextureHandle call load the texture again.
			if (this.textureHandle != null)
				this.textureHandle.dispose(gl);
			this.textureHandle = null;
		}
		
		@Override
		public boolean textureHasAlpha() {
			return hasAlpha;
		}
	}
}
