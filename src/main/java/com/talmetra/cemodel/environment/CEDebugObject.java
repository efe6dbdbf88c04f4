/*
 * Represents one labelled point as a layer object that draws as a single vertex in the NODES
 * buffer and can never be hit: every ray and region intersection test returns false. fillBuffers
 * writes the point, markUsedBuffers declares the buffer it needs, and updateBufferWithValue
 * changes the written values only while the layer is visible. The tree-view methods give the label
 * with no parent or children.
 */
package com.talmetra.cemodel.environment;

import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.ICELayerObject;

import java.util.Collection;
import java.util.UUID;

import org.corebounce.collections.RefList;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.buffers.BuffersToBufferObjectSpan;
import org.corebounce.lib3d2.buffers.BuffersToTypesSet;
import org.corebounce.lib3d2.buffers.C3DBufferMaterial;
import org.corebounce.lib3d2.buffers.C3DBufferObjects;
import org.corebounce.lib3d2.buffers.IC3DBufferObject;
import org.corebounce.lib3d2.units.C3DBufferContentUnit;
import org.corebounce.math.Vector3Df;
import org.corebounce.util.UUIDGen;
import org.eclipse.jface.resource.ImageDescriptor;

public class CEDebugObject implements IC3DBufferObject, ICELayerObject{

	/**
	 * The array passed in is kept as is, not copied, and is used both for the bounding box and as
	 * the vertex data.
	 */
	private float position[];
	private String label;
	private final CEModel model;
	private CELayer layer;
	private C3DBoundingBox bb;
	private UUID uuid;

	public CEDebugObject(float pos[],String label,CEModel model) {
		position = pos;
		this.label = label;
		this.model = model;
		bb=new C3DBoundingBox(pos);
	}
	@Override
	public int getFaceCount() {
		return 1;
	}
	@Override
	public C3DBoundingBox getBoundingBox() {
		return bb;
	}
	@Override
	public boolean intersectsRay(Vector3Df src, Vector3Df trg) {
		return false;
	}
	@Override
	public boolean getRayIntersection(C3DContext context, float[] src,
			IntersectionModeRay mode, Vector3Df rayOrigin, Vector3Df rayTarget,
			RayIntersectionResult result) {
		return false;
	}
	@Override
	public boolean getIntersection(C3DContext context, float[] pv,
			IntersectionMode mode, Collection<IC3DIntersectableObject> results) {
		return false;
	}
	@Override
	public void updateBufferWithValue(C3DContext context,
			C3DBufferObjects bos[], BuffersToBufferObjectSpan maps, int type,
			C3DBufferObjects.Type tpe, float value) {
		// A hidden layer leaves the buffer untouched, while an object with no layer is still
		// updated.
		if(getLayer()!=null && !getLayer().isVisible())
			return;
		// An empty span means fillBuffers wrote nothing for this type, so there is nothing to
		// replace.
		if(!maps.isSpanEmpty(type)) {
			bos[type].getBufferObject(tpe).replace(maps, type, value);
		}
	}
	@Override
	public boolean fillBuffers(C3DContext context,
			C3DBufferObjects bos[],
			BuffersToBufferObjectSpan maps,
			BuffersToTypesSet types,
			RefList<C3DBufferMaterial> materials,
			FillType fill,
			BuffersToBufferObjectSpan connectMaps) {
		int type=C3DBufferContentUnit.Buffers.NODES.ordinal();
		// A null type set means every buffer is filled; otherwise the method does nothing unless
		// NODES with VERTEX was requested, and still reports success.
		if(types!=null && !types.buffersHaveType(C3DBufferContentUnit.Buffers.NODES, C3DBufferObjects.Type.VERTEX))
			return true;
		else {
			final C3DBufferObjects bo = bos[type];
			// The vertex and selection buffers each grow by one element, so the one vertex keeps a
			// matching selection entry.
			C3DBufferObjects.C3DBufferObject vba = bo.getBufferObject(C3DBufferObjects.Type.VERTEX).growElements(1);
			bo.begin(maps,type,fill);
			bo.getBufferObject(C3DBufferObjects.Type.SEL).growElementsAndSeek(1);
				vba.putFloats(position);
			bo.end(maps, type, fill);
			return true;
		}
	}
	@Override
	public void markUsedBuffers(BuffersToTypesSet set,boolean exportFlag) {
		// Declares the one buffer and type pair that fillBuffers checks for and writes.
		set.addTypeToBuffers(C3DBufferContentUnit.Buffers.NODES,C3DBufferObjects.Type.VERTEX);
	}
	@Override
	public CEModel 				getModel() 					           {return model;}
	@Override
	public Object[] 			getChildren(Object parentElement)      {return new Object[0];}
	@Override
	public ImageDescriptor 	getImageDescriptor(Object object)        {return null;}
	@Override
	public String 				getLabel(Object element)               {return label;}
	@Override
	public Object 				getParent(Object element)              {return null;}
	@Override
	public int getSubObjId() {return 0;}
	@Override
	public Object getContainer() {return getLayer();}
	@Override
	public CELayer getLayer() {return layer;}
	@Override
	public void setLayer(CELayer layer) {this.layer=layer;}
	@Override
	public UUID getUUID() {
		// The UUID is made on first request; resetUUID clears it, so the next call creates a new
		// one.
		if(uuid==null)
			uuid=UUIDGen.newUUID();
		return uuid;
	}
	@Override
	public void resetUUID() {
		uuid=null;
	}
	public String getLabel(){
		return label;
	}
}
