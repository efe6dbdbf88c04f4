/*
 * Represents a connection between two graph nodes of type N, and derives its geometry from the two
 * node positions alone: 3D and x/z-plane lengths, planar distance and angles, bounding box, basis,
 * intersection tests and two-vertex line data for render buffers. Identity comes from a lazily
 * created UUID that drives equals and hashCode. Each end carries a curve handle that is either a
 * shared straight or smooth marker array or a free 3D vector. Two caches, the node array and the
 * bounding box, are dropped whenever nodes, handles or vertices change. Node changes also
 * invalidate the layer's node-to-segment map, and handle changes report the affected node as moved
 * to the layer's graph context.
 */
package com.talmetra.cemodel;

import com.esri.renderer.IRenderer;
import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.annotation.CEMember;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.UUID;

import org.corebounce.collections.RefList;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DIntersection;
import org.corebounce.lib3d2.C3DIntersectionRaster;
import org.corebounce.lib3d2.IC3DCompositeObject;
import org.corebounce.lib3d2.IC3DGraphEdge;
import org.corebounce.lib3d2.IC3DHandleObject;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.IC3DMutableObject;
import org.corebounce.lib3d2.buffers.BuffersToBufferObjectSpan;
import org.corebounce.lib3d2.buffers.BuffersToTypesSet;
import org.corebounce.lib3d2.buffers.C3DBufferMaterial;
import org.corebounce.lib3d2.buffers.C3DBufferObjects;
import org.corebounce.lib3d2.buffers.IC3DBufferObject;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.lib3d2.units.C3DBufferContentUnit;
import org.corebounce.math.BasisUtilities;
import org.corebounce.math.IntersectionUtilities;
import org.corebounce.math.Matrix4x4f;
import org.corebounce.math.OverlapUtilities;
import org.corebounce.math.Utilities3D;
import org.corebounce.math.Vector3Df;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.UUIDGen;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Base class to describe network connection between two {@link CEGraphNode}s<br>
 * Supports:<br>
 * -curves<br>
 * -relocation of nodes without resetting {@link UUID}<br>
 * 
 *
 */
public abstract class CEGraphEdge<N extends CEGraphNode> extends AbstractDerivableSource implements IC3DGraphEdge, IC3DBufferObject, IC3DCompositeObject, IC3DHandleObject{

	/**
	 * Default index into the buffer arrays returned by getLineType; fillBuffers and
	 * markUsedBuffers select their buffer through getLineType, so a subclass overriding it writes
	 * to another buffer.
	 */
	public static final int LINES = C3DBufferContentUnit.Buffers.LINES.ordinal();

	/**
	 * Ends of the edge; getCommonNode, getOtherNode and isDuplicate compare them by reference,
	 * while containsNode uses equals.
	 */
	@CEMember private N node0;
	@CEMember private N node1;

    /** do not use directly, obtain with {@link #getUUID()} */
	@CEMember private UUID uuid;

    /**
     * Dropped every time getUUID is called, so it survives only until the first UUID access.
     */
    @CEMember @Deprecated private HashMap<String, UUID> attr2source;
    
    /**
     * Lazy two-element cache filled by getNodes; every assignment of node0 or node1 must be
     * followed by clearNodesCache or the cache returns stale ends.
     */
    protected N[] nodesA;
    
    /**
     * Lazy box over the two node positions only, so curve handles never enlarge it; set back to
     * null after vertex updates, relocation, handle changes and reversal.
     */
    protected C3DBoundingBox bb;

    /** curve handles: {@link #STRAIGHT_CURVE_MARKER}, {@link #SMOOTH_CURVE_MARKER} or a free 3D handle vector
     * 
     * edge is straight, if BOTH handle0 and handle1 are straight markers!
     */
    @CEMember private float[] handle0 = STRAIGHT_CURVE_MARKER;
    /**
     * Both ends start with the shared straight marker, so a new edge is straight.
     */
    @CEMember private float[] handle1 = STRAIGHT_CURVE_MARKER;
	/** straight curve marker, compared by content in {@link #getCurveHandleState(boolean)} */
	private static final float[] STRAIGHT_CURVE_MARKER = {};
	/** smooth curve marker, compared by content in {@link #getCurveHandleState(boolean)} */
	private static final float[] SMOOTH_CURVE_MARKER = {0f};

	/**
	 * just center, dummy for Intersections
	 */
	private static final float[] boxcenter = {0,0,0};

	/**radius components, dummy for Intersections
	 */
	private static final float[] halfsizes = {1.0f,1.0f,1.0f};
	
	/**dummy variables, used by {@link #getIntersection(C3DContext, float[], IC3DIntersectableObject.IntersectionMode, Collection)}
	 */
	private static final float[] sTp0 = new float[3];
	/**
	 * Static scratch arrays shared by every edge; getIntersection writes the transformed node
	 * positions into them.
	 */
	private static final float[] sTp1 = new float[3];
	
	//dummy variable, used by getRayIntersection
	private static final IntersectionUtilities.LineLine3DResult tmpResult = new IntersectionUtilities.LineLine3DResult();

    /**
     * Leaves both nodes null; they must be set before any method that reads node positions.
     */
    public CEGraphEdge(CEJournal journal) {
        super(journal.getObject(CEModel.class));
    }
	
	/**
	 * Nodes go through the setters so the node cache is cleared and, if a layer is already set,
	 * its node-to-segment map is invalidated.
	 */
	public CEGraphEdge(CEModel model, N n0, N n1){
	    super(model);
		setNode0(n0);
		setNode1(n1);
	}

	public final N getNode0() {
		return node0;
	}
	
	/** sets node0 and clears the nodes cache,
	 *   use setNodesIfNotNull for updating nodes' param */
	public void setNode0(N n0) {
		this.node0 = n0;
		clearNodesCache();
	}

	public final N getNode1() {
		return node1;
	}

	/** sets node1 and clears the nodes cache,
	 *   use setNodesIfNotNull for updating nodes' param */
	public void setNode1(N n1) {
		this.node1 = n1;
		clearNodesCache();
	}

	/**
	 * Built once and returned by reference, so writes into the returned array change the cache
	 * until the next node change clears it.
	 */
	public N[] getNodes(){
		if(nodesA==null){
			nodesA = (N[]) ArrayUtilities.alloc1D(node0,2);
			nodesA[0]=node0; nodesA[1]=node1;
		}
		return nodesA;
	}

	/**
	 * Uses equals rather than reference identity, unlike getOtherNode and getCommonNode.
	 */
	public boolean containsNode(CEGraphNode node){
		if(node==null) return false;
		if(node.equals(node0) || node.equals(node1)) return true;
		return false;
	}
	
	/**
	 * Checks node0 first, so when both ends are shared (an edge over the same two nodes) node0 is
	 * returned; null if no end is shared.
	 */
	public final N getCommonNode(CEGraphEdge<?> seg){
		if( this.node0 == seg.getNode0() ) return node0;
		if( this.node0 == seg.getNode1() ) return node0;
		if( this.node1 == seg.getNode0() ) return node1;
		if( this.node1 == seg.getNode1() ) return node1;
		return null;
	}

	/**
	 * Returns null when inputNode is neither end.
	 */
	public final N getOtherNode(CEGraphNode inputNode){
		if( node0 == inputNode ) return node1;
		if( node1 == inputNode ) return node0;
		return null;
	}

	public final float length() {
		return (float) Math.sqrt(length2());
	}

	/**
	 * Squared 3D distance between the ends; for (0,0,0) and (3,0,4) it gives 25, and length()
	 * gives 5.
	 */
	public float length2() {
		float length2=0;
		for ( int i = 0; i < 3; i++) {
			length2 += (float) Math.pow((node0.getPosition()[i] - node1.getPosition()[i]),2);
		}
		return length2;
	}

	public final float length2d() {
		return (float)Math.sqrt(length22d());
	}
	
	/**
	 * Step 2 visits indices 0 and 2, the x and z components, skipping y; for (0,5,0) and (3,9,4)
	 * it gives 9+16=25, so length2d is 5.
	 */
	public float length22d() {
		float length2=0;
		for ( int i = 0; i < 3; i+=2) {
			length2 += (float) Math.pow((node0.getPosition()[i] - node1.getPosition()[i]),2);
		}
		return length2;
	}

	/**
	 * asuming segment is in single horizontal plane, and ignoring any curvature
	 * @param point in world space
	 * @param withinSegment true if point is projected within segment, false if projected onto line
	 * @return unsigned distance to nearest point on edge
	 */
	public final float distance2d(float[] point, boolean[] withinSegment) {
		// Works in the x/z plane with a unit direction from node0 to node1; withinSegment needs at
		// least one element to receive the result.
		float[] direction = new float[2];
		direction[0] = node1.getPosition()[0] - node0.getPosition()[0];
		direction[1] = node1.getPosition()[2] - node0.getPosition()[2];
		float length = (float)Math.sqrt(direction[0]*direction[0] + direction[1]*direction[1]);
		direction[0] /= length;
		direction[1] /= length;
		
		float[] pointVec = new float[2];
		pointVec[0] = point[0] - node0.getPosition()[0];
		pointVec[1] = point[2] - node0.getPosition()[2]; 
		
		// Signed distance of the point's foot along the edge from node0; below 0 or above length
		// the nearest point is an end, otherwise the perpendicular distance applies. Example: ends
		// (0,0,0) and (10,0,0), point (5,0,3) gives projection 5, normal (0,1), distance 3 and
		// withinSegment true; point (-2,0,0) gives projection -2 and distance 2 to node0.
		float projection = direction[0]*pointVec[0] + direction[1]*pointVec[1]; 
		
		if(projection < 0){
			withinSegment[0] = false;
			return (float)Math.sqrt(Math.pow(point[0] - node0.getPosition()[0], 2) + Math.pow(point[2] - node0.getPosition()[2], 2));
		}
		else if(projection > length){
			withinSegment[0] = false;
			return (float)Math.sqrt(Math.pow(point[0] - node1.getPosition()[0], 2) + Math.pow(point[2] - node1.getPosition()[2], 2));
		}
		else{
			withinSegment[0] = true;
			float[] normal = new float[2];
			normal[0] = -direction[1];
			normal[1] = direction[0];
			
			return Math.abs(normal[0]*pointVec[0] + normal[1]*pointVec[1]);
		}
	}	

	/**
	 * assuming segment is in single horizontal plane, and ignoring any curvature
	 * @param seg
	 * @return between 0 and PI
	 */
	public final float getNodeAngle2d(CEGraphEdge<?> seg) {
		// Measures the angle at the shared node between the two edges pointing away from it; with
		// the shared node at the origin and other ends at (1,0,0) and (0,0,1) the cosine is 0 and
		// the result is PI/2.
		CEGraphNode node = getCommonNode(seg);
		CEGraphNode other0 = getOtherNode(node);
		float[] v0 = new float[2];
		v0[0] = other0.getPosition()[0] - node.getPosition()[0];
		v0[1] = other0.getPosition()[2] - node.getPosition()[2];

		CEGraphNode other1 = seg.getOtherNode(node);
		float[] v1 = new float[2];
		v1[0] = other1.getPosition()[0] - node.getPosition()[0];
		v1[1] = other1.getPosition()[2] - node.getPosition()[2];

		float magnitudes = (float)Math.sqrt( (v0[0]*v0[0] + v0[1]*v0[1])
				* (v1[0]*v1[0]+v1[1]*v1[1]) );
		float cosine = (v0[0]*v1[0] + v0[1]*v1[1]) / magnitudes;

		// Clamping keeps acos defined when rounding pushes the cosine just outside [-1,1].
		if (cosine>1) return 0f;
		else if (cosine<-1) return (float)Math.PI;
		else return (float)Math.acos(cosine);
	}

	/**
	 * assuming segment is in single horizontal plane, and ignoring any curvature
	 * @param seg
	 * @return between 0 and PI/2
	 */
	public final float getAngleBetween2d(CEGraphEdge<N> seg) {
		// Uses each edge's own node0-to-node1 direction, then folds angles above PI/2 so
		// orientation does not matter: antiparallel edges give acos(-1)=PI, folded to 0.
		float[] v0 = new float[2];
		v0[0] = node1.getPosition()[0] - node0.getPosition()[0];
		v0[1] = node1.getPosition()[2] - node0.getPosition()[2];

		float[] v1 = new float[2];
		v1[0] = seg.node1.getPosition()[0] - seg.node0.getPosition()[0];
		v1[1] = seg.node1.getPosition()[2] - seg.node0.getPosition()[2];

		float magnitudes = (float)Math.sqrt( (v0[0]*v0[0] + v0[1]*v0[1])
				* (v1[0]*v1[0]+v1[1]*v1[1]) );
		float cosine = (v0[0]*v1[0] + v0[1]*v1[1]) / magnitudes;

		float result = 0f;
		if (cosine>1) result = 0f;
		else if (cosine<-1) result = (float)Math.PI;
		else result = (float)Math.acos(cosine);

		if(result > Math.PI/2) result= (float) Math.PI-result;

		return result;
	}

	@Override
	public String toString(){
		return "  GraphEdge:"+node0+node1;
	}

	@Override
	public boolean equals(Object o){
		// Equality and hash rest only on the UUID; resetUUID changes the hash, so an edge stored
		// in a hash-based collection must not have its UUID reset while stored.
		if(o instanceof CEGraphEdge && ((CEGraphEdge<?>)o).getUUID().equals(getUUID())) return true;
		return false;
	}

	@Override
	public int hashCode() {
		return getUUID().hashCode();
	}


	@Override
	public UUID getUUID() {
		// The UUID is created on first access, so even equals and hashCode can create it.
		if(uuid==null) uuid = UUIDGen.newUUID();
		attr2source=null; //do not keep
		return uuid;
	}

	@Override
    public void resetUUID() {
		// The next getUUID call generates a fresh UUID.
		uuid=null;
	}

	@Override
	public C3DBoundingBox getBoundingBox() {
		if(bb == null){
			bb = new C3DBoundingBox();
			bb.add(node0.getPosition());
			bb.add(node1.getPosition());
		}
		return bb;
	}
	
	public final void resetBoundingBox(){
		bb=null;
	}

	public int getFaceCount(){
		return 0;
	}

    @Override
	public boolean getIntersection(C3DContext context, float[] currentT, IC3DIntersectableObject.IntersectionMode im, Collection<IC3DIntersectableObject> sink){
		// currentT maps node positions into a space where the test volume is the box centered at
		// the origin with half-size 1 on each axis; INTERSECTS_OBJECT accepts any overlap of the
		// segment, the containment modes require both ends inside.
		switch(im){
		case INTERSECTS_OBJECT:
			boolean result=false;
			Utilities3D.applyMatrix(currentT, node0.getPosition(), 0, sTp0);
			Utilities3D.applyMatrix(currentT, node1.getPosition(), 0, sTp1);
			result = OverlapUtilities.lineBox3D(boxcenter,halfsizes, sTp0, sTp1);
			if(result && sink!=null) sink.add(this);
			return result;
		case CONTAINS_COMPONENTS:
		case CONTAINS_OBJECT:
			Utilities3D.applyMatrix(currentT, node0.getPosition(), 0, sTp0);
			if(OverlapUtilities.pointBox3D(boxcenter, halfsizes, sTp0)){
				// sTp0 is reused for node1 because node0's transformed position is no longer
				// needed once it has passed.
				Utilities3D.applyMatrix(currentT, node1.getPosition(), 0, sTp0);
				if(OverlapUtilities.pointBox3D(boxcenter, halfsizes, sTp0)){
					if(sink!=null) sink.add(this);
					return true;
				}else{
					return false;
				}
			}else{
				return false;
			}

		default:
			return false;
		}
	}

	/**
	 * Raster variant: overlap is never reported, and containment is decided by the raster from the
	 * two end points.
	 */
	public boolean getIntersection(C3DIntersectionRaster intersectionRaster,
			IC3DIntersectableObject.IntersectionMode im, Collection<IC3DIntersectableObject> sink) {
		switch(im){
		case INTERSECTS_OBJECT:
			return false;
		case CONTAINS_COMPONENTS:
		case CONTAINS_OBJECT:
			if(intersectionRaster.containsEdgeWithEndPoints(new Vector3Df(node0.getPosition()),new Vector3Df(node1.getPosition()))){
				if(sink!=null) sink.add(this);
				return true;
			}
			return false;

		default:
			return false;
		}
	}

	@Override
	public boolean getRayIntersection(C3DContext context, float[] currentT,
			IC3DIntersectableObject.IntersectionModeRay im, Vector3Df rayStartWorldCoordinates,
			Vector3Df rayEOYWorld, IC3DIntersectableObject.RayIntersectionResult sink) {
		//quick skip
		boolean assumedHit = getIntersection(context, currentT, IC3DIntersectableObject.IntersectionMode.INTERSECTS_OBJECT, null);
		if( assumedHit==true){
			float[] p0 = node0.getPosition();
			float[] p1 = node1.getPosition();

			Vector3Df p0d = new Vector3Df(p0);

			// The edge line is given as start p0 and direction p1-p0; the shared static tmpResult
			// receives the parameters, whose t0 and p1 go to the sink.
			IntersectionUtilities.lineLine3D(rayStartWorldCoordinates, rayEOYWorld, p0d, new Vector3Df(p1).sub(p0d), tmpResult);
			sink.add(this, tmpResult.t0, new Vector3Df(tmpResult.p1), 0.1f);
			return true;
		}else{
			return false;
		}
	}

	@Override
	public boolean intersectsRay(Vector3Df rayStart, Vector3Df rayEOY) {
		// Tests against the bounding box only, so curvature is ignored.
		return C3DIntersection.intersectsRayBBox(getBoundingBox(), rayStart, rayEOY);
	}

	public final int getVertexCount(){
		return 2;
	}
	
	/**
	 * Compares exactly, element by element, against node0 xyz then node1 xyz; comparative must
	 * have six elements to match.
	 */
	public boolean verticesEquals(float[] comparative){
		float[] vertices = new float[6]; 
		copyVertices(vertices, 0);
		return Arrays.equals(vertices, comparative);
	}

	/**
	 * Layout is node0 at sinkPos and node1 at sinkPos+3, matching the vertex count of 2.
	 */
	public final void copyVertices(float[] sink, int sinkPos) {
		getNode0().copyVertices(sink, sinkPos);
		getNode1().copyVertices(sink, sinkPos+3);
	}
	
	public final void copyVertices(double[] sink, int sinkPos, C3DOrigin<?> origin) {
		getNode0().copyVertices(sink, sinkPos, origin);
		getNode1().copyVertices(sink, sinkPos+3, origin);
	}

	/**
	 * Reads the same layout back into the nodes, then drops the box since positions may have
	 * changed.
	 */
	public void updateVertices(float[] vertices, int offset) {
		getNode0().updateVertices(vertices, offset);
		getNode1().updateVertices(vertices, offset+3);

		resetBoundingBox();
	}

	@Override
	public void relocate(double dx, double dy, double dz) {
		resetBoundingBox();
	}

    @Override
	public boolean fillBuffers(
			final C3DContext context,
            C3DBufferObjects[] aboutToLoadBuffers,
            BuffersToBufferObjectSpan span,
            BuffersToTypesSet fillTypes,
            RefList<C3DBufferMaterial> materials,
            FillType filltype,
            BuffersToBufferObjectSpan cutoff) {
		// When a set of needed types is given and the line buffer needs no VERTEX data, nothing is
		// written and true is still returned.
		if(fillTypes!=null && !fillTypes.buffersHaveType(C3DBufferContentUnit.Buffers.valuesro()[getLineType()], C3DBufferObjects.Type.VERTEX)) return true;

		int buffer = getLineType();
		C3DBufferObjects currentBuffer = aboutToLoadBuffers[buffer];
		
		float node0Position[] = getNode0().getPosition();
		float node1Position[] = getNode1().getPosition();
		
		// The vertex and SEL objects are each grown by two elements, so every edge adds exactly
		// two entries to each between begin and end.
		C3DBufferObjects.C3DBufferObject vertex = currentBuffer.getBufferObject(C3DBufferObjects.Type.VERTEX).growElements(2);

		currentBuffer.begin(span, buffer, filltype);
			
		currentBuffer.getBufferObject(C3DBufferObjects.Type.SEL).growElementsAndSeek(2);
		vertex.putFloats(node0Position, 0, 3);
		vertex.putFloats(node1Position, 0, 3);
		
		currentBuffer.end(span, buffer, filltype);
		
		return true;
	}

	@Override
	public void markUsedBuffers(BuffersToTypesSet usedBuffers, boolean forceRefillAll_ignored) {
		// Registers only VERTEX data for the line buffer; the second parameter is ignored.
		int buffer = getLineType();
		usedBuffers.addTypeToBuffers(C3DBufferContentUnit.Buffers.values()[buffer], C3DBufferObjects.Type.VERTEX);
	}

    @Override
	public void updateBufferWithValue(C3DContext context,
			C3DBufferObjects[] arrayOfBuffers,
			BuffersToBufferObjectSpan span,
			int typeIndex,
			C3DBufferObjects.Type bufferType, float v) {
    	// Nothing is written while the edge's layer is hidden.
    	if(getLayer()!=null && !getLayer().isVisible()) return;

    	if(bufferType == C3DBufferObjects.Type.IDs){
			// IDs carry the packed layer and variant rather than v, and return before any color
			// handling.
			float[] ids = packLayerAndVariant();

			if(!span.isSpanEmpty(typeIndex))
				arrayOfBuffers[typeIndex].getBufferObject(bufferType).replace(span, typeIndex, ids);
			
			return;
		}
    	
    	//per-object color
		if( context.getInitialUiMode() == IRenderer.Mode.M_WIREFRAME && getLayer()!=null && v == C3DBufferContentUnit.HighlightColor.CUSTOM.getFloat()){
			C3DColor userColor = getUserColor();
			v = C3DBufferContentUnit.packRgbColor(userColor!=null? userColor : getPaletteColor(), userColor!=null,0);
		}

		if(!span.isSpanEmpty(typeIndex))
			arrayOfBuffers[typeIndex].getBufferObject(bufferType).replace(span, typeIndex, v);
	}

	@Override
	public Matrix4x4f getBasisTransformation() {
		// The basis is built from the unit direction node0 to node1.
		float v0[] = getNode0().getPosition();
		float v1[] = getNode1().getPosition();
		Vector3Df direction = new Vector3Df( v1[0]-v0[0],
					  v1[1]-v0[1],
					  v1[2]-v0[2] );
		direction.normalize();
		
		return BasisUtilities.createBasis(direction);
	}

	@Override
	public int getSubObjectCount(){
		return 2;
	}

	@Override
	public IC3DMutableObject getSubObject(int subIndex){
		// Index 0 selects node0; every other index selects node1.
		return subIndex==0? getNode0() : getNode1();
	}

	protected int getLineType(){
		return LINES;
	}

    /** handles deprecated legacy attributes */
    public abstract void handleLegacyAttributes();
    
    public abstract CEGraphEdge<N> copy();
    
    @Override
    public ImageDescriptor getImageDescriptor(Object element) {
    	return null;
    }

    @Override
	public CEGraphLayer<?,?> getLayer() {
		return (CEGraphLayer<?, ?>) super.getLayer();
	}

    @Override
    public void setLayer(CELayer layer) {
        // A non-null layer is pushed to both nodes; null is not propagated, so the nodes keep
        // their previous layer.
        super.setLayer(layer);
        if(layer!=null){
            node0.setLayer(layer);
            node1.setLayer(layer);
        }
    }

	/**
	 * set edge's nodes, if not null, and clears cache 
	 * @param node0 or null (keep)
	 * @param node1 or null (keep)
	 */
	public void setNodesIfNotNull(CEGraphNode node0, CEGraphNode node1){
		// A null argument keeps the current node; the cast to N is unchecked.
		this.node0 = node0==null? this.node0 : (N) node0;
		this.node1 = node1==null? this.node1 : (N) node1;
		clearNodesCache();
	}
	
	/**
	 * Invalidating the layer's node-to-segment map lets lookups pick up the new ends.
	 */
	private void clearNodesCache(){
		nodesA=null;
		CEGraphLayer<?, ?> layer = getLayer();
		if(layer != null){
			layer.invalidateNode2Seg();
		}
	}

	public void setCurveHandleStraight(boolean is0) {
		setHandle(STRAIGHT_CURVE_MARKER, is0);
	}

	public void setCurveHandleSmooth(boolean is0) {
		setHandle(SMOOTH_CURVE_MARKER, is0);
	}

	/**
	 * Marker arrays are shared by every edge, so a non-free handle gets a fresh clone instead of
	 * being written in place; an existing free handle array is reused and overwritten. The vector
	 * must be non-zero.
	 */
	public void setCurveHandleFree(Vector3Df vector, boolean is0) {
		assert vector.lengthSquared()>0f;

		float[] handle;
		if (getCurveHandleState(is0) != CurveHandleState.FREE){
			handle = vector.c.clone();
		} else {
			handle = getHandle(is0);
			vector.toArray(handle, 0);
		}
		
		setHandle(handle, is0);
	}

	/**
	 * Marker handles are computed by GraphUtilities.compCurve; free handles copy the stored
	 * vector. The passed vector is filled and returned, or a new one when null.
	 */
	public Vector3Df getCurveHandle(Vector3Df handle, boolean is0) {
		if(handle==null) handle = new Vector3Df();
		
		float[] handleArray = getHandle(is0);
		if (Arrays.equals(handleArray, STRAIGHT_CURVE_MARKER) || Arrays.equals(handleArray, SMOOTH_CURVE_MARKER)){
			return GraphUtilities.compCurve(this, is0, handle);
		}

		handle.set(handleArray);
		return handle;
	}

    /**
     * Decided by content: an empty array is straight, the single-element marker content is smooth,
     * anything else is free.
     */
    public CurveHandleState getCurveHandleState(boolean is0) {
        float[] handleArray = getHandle(is0);
        
        if (Arrays.equals(handleArray, STRAIGHT_CURVE_MARKER)){
            return CurveHandleState.STRAIGHT;
        }
        if (Arrays.equals(handleArray, SMOOTH_CURVE_MARKER)){
            return CurveHandleState.SMOOTH;
        }
        return CurveHandleState.FREE;
    }
	
	public static enum CurveHandleState{
		STRAIGHT,
		SMOOTH,
		FREE
	}

	/**
	 * Straight only when both ends are straight; one smooth or free end makes the edge curved.
	 */
	public boolean isStraight() {
		if(getCurveHandleState(true)==CurveHandleState.STRAIGHT
				&& getCurveHandleState(false)==CurveHandleState.STRAIGHT) return true;
		else return false;
	}

	private float[] getHandle (boolean is0){
    	return is0 ? handle0 : handle1; 
	}
	
	@SuppressWarnings("unchecked" )
	private void setHandle(float[] handle, boolean is0) {
		if (is0) handle0 = handle;
		else handle1 = handle;
		
		if(getLayer()!=null) ((GraphUtilities.GraphContext)getLayer().getGraphContext()).moved(is0? getNode0() : getNode1());

		resetBoundingBox();
	}

	/**
	 * Uses only node positions, not the handles: tangent0 is the chord scaled by 0.33 and tangent1
	 * its negation, so ends (0,0,0) and (3,0,0) give tangent0 (0.99,0,0) and tangent1 (-0.99,0,0).
	 */
	public void getCurveParams(Vector3Df p0, Vector3Df tangent0, Vector3Df p1, Vector3Df tangent1) {
		assert p0!=null && tangent0!=null && p1!=null && tangent1!=null;
		
		p0.set(node0.getPosition());
		p1.set(node1.getPosition());
		
		p1.sub(p0, tangent0).mulEq(0.33f);
		tangent0.negate(tangent1);
	}

	/**
	 * determine whether other edge connects the same nodes, both edges being straight
	 * @param other edge
	 * @return true if other edge describes the same connection between the same nodes
	 */
	public boolean isDuplicate(CEGraphEdge<N> other) {
		// Same ends by reference in either order, and all four handles straight; any curved end
		// makes the edges distinct.
		if ((getNode0() == other.getNode0() && getNode1() == other.getNode1()) || 
				(getNode0() == other.getNode1() && getNode1() == other.getNode0())){
			if(getCurveHandleState(true) == CurveHandleState.STRAIGHT &&
					other.getCurveHandleState(true) == CurveHandleState.STRAIGHT &&
					getCurveHandleState(false) == CurveHandleState.STRAIGHT &&
					other.getCurveHandleState(false) == CurveHandleState.STRAIGHT){
				return true;
			}
		}
			
		return false;
	}

	/** 
	 * @return current value is NOT copied, but REFERENCED
	 */
	public float[][] getHandles() {
		// The returned rows may be the shared marker arrays.
		return new float[][]{handle0, handle1};
	}

	/** set the elements of handle0 and then handle1, starting at i */
	public void updateHandles(float[] elems, int i) {
		for (int j = 0; j < handle0.length; j++) {
			handle0[j] = elems[i+j];
		}
		for (int j = 0; j < handle1.length; j++) {
			handle1[j] = elems[i+handle0.length+j];
		}
	}
	
	/**
	 * Ends and handles are swapped together so each handle stays with its node; both caches are
	 * cleared.
	 */
	public void reverseDirection(){
		//swap end points
		CEGraphNode tmp = node0;
		node0 = node1;
		node1 = (N) tmp;
		clearNodesCache();
		
		//swap handles
		float[] tmp2 = handle0;
		handle0 = handle1;
		handle1 = tmp2;

		resetBoundingBox();
	}
	
    /**
     * Returns null while either node is unset; only the two ends are listed, curvature is ignored.
     */
    public Vector3Df[] getPolyline() {
        if (node0 == null || node1 == null) return null;

        Vector3Df[] polyline = new Vector3Df[2];
        polyline[0] = new Vector3Df(node0.getPosition());
        polyline[1] = new Vector3Df(node1.getPosition());

        return polyline;
    }

}
