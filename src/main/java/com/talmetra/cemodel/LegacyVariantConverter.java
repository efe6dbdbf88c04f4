/*
 * Splits each geometry or graph layer whose objects carry a nonzero "/ce/variant" value into one
 * new layer per distinct variant value, and mirrors the layer's group chain into per-variant
 * groups. convertIfNeeded starts it; convert then walks every layer, and convertLayer copies each
 * variant's objects through a temporary model back into the real one. groupMapping is shared state
 * linking each pre-existing group to the variant groups created from it. Registered
 * IVariantConverter extensions are called for each split copy and once per finished source layer.
 */
package com.talmetra.cemodel;

import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.CETransaction;
import com.talmetra.cejournal.CETransactionException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.corebounce.collections.IdentityHashSet;
import org.corebounce.rcp.ExtensionRegistry;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.util.UUIDGen;
import org.corebounce.util.VersionUtilities;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Converts pre 9.2 layers which used variants
 */
public class LegacyVariantConverter {
	
	private CEModel model;
	private CEModelTreeAdapter treeAdapter;
	private CEModel tempModel;
	/**
	 * Loaded once from the "variantConverter" extension point of this plugin; may be empty.
	 */
	private Collection<IVariantConverter> converters;
	/**
	 * Keys are only the groups present before conversion; values are the variant clones created
	 * under them.
	 */
	private Map<CELayerGroup, List<CELayerGroup>> groupMapping;

	public  LegacyVariantConverter(CEModel model) {
		this.model = model;
		this.treeAdapter = CEModel.getCEModelTreeAdapter(model);
		ExtensionRegistry<IVariantConverter> reg = new ExtensionRegistry<IVariantConverter>(Activator.ID,"variantConverter");
		converters = reg.getRegistry().values();
	}
	
	public void convert(IProgressMonitor monitor) {
		// Relocation is blocked for the whole split and re-enabled in the finally block even if a
		// layer fails.
		model.preventRelocate();
		try {
		tempModel = CEModelProvider.newCEModel("temp");
		tempModel.preventRelocate();
		tempModel.getOrigin().setOriginDirect(model.getOrigin().getOffset(new double[3]));
		List<CELayer> layers = new ArrayList<CELayer>(model.getLayers());
		SubMonitor sm = SubMonitor.convert(monitor, layers.size());
		sm.setTaskName(I18N.CONVERTING_SCENARIOS.value());
		groupMapping = new IdentityHashMap<CELayerGroup,List<CELayerGroup>>();
		// Every original group needs an entry, because findOrCreateGroup and removeEmptyGroups
		// read the list without a null check.
		for(CELayerGroup g : treeAdapter.getGroups()){
			groupMapping.put(g, new ArrayList<CELayerGroup>());
		}
		for (CELayer layer : layers) {
			// Other layer kinds are skipped but still advance the progress monitor by one step.
			if (layer instanceof CEGeometryLayer || layer instanceof CEGraphLayer) {
				convertLayer(layer);
			}
			SWTUtilities.workedAndRedraw(sm, 1);
		}
		removeEmptyGroups();
		tempModel.dispose();
		tempModel = null;
		}finally {
			model.allowRelocate(false);
		}
		removeVariantAttributes();
	}


	private void convertLayer(CELayer layer) {
		boolean isGraph = layer instanceof CEGraphLayer;
		CEObjectAttributeMap attribMap = model.getAttributeMap();
		Map<Long,List<ICELayerObject>> toTransfer = new HashMap<Long,List<ICELayerObject>>();
		Set<UUID> nodeIds = new HashSet<UUID>();
		for (ICELayerObject obj : layer.getLayerObjects()) {
			// Objects are bucketed by variant value. Variant-0 edges stay in the layer, so their
			// end node ids are recorded to detect nodes that a split copy would share with them.
			// The attribute is stripped from every geometry and edge either way.
			if (obj instanceof CEGeometry || obj instanceof CEGraphEdge) {
				long v = attribMap.getLongVal(obj, "/ce/variant");
				if (v != 0) {
					List<ICELayerObject> list = toTransfer.get(v);
					if (list == null) {
						list = new ArrayList<ICELayerObject>();
						toTransfer.put(v, list);
					}
					list.add(obj);
				}else if ( obj instanceof CEGraphEdge) {
					nodeIds.add(((CEGraphEdge)obj).getNode0().getUUID());
					nodeIds.add(((CEGraphEdge)obj).getNode1().getUUID());
				}
				attribMap.removeNoUpdate(obj, "/ce/variant");
			}
		}
		
		for (Map.Entry<Long, List<ICELayerObject>> entry : toTransfer.entrySet()) {
			try {
				long bits = entry.getKey();
				// Prefix is the shared label only when bit 0 is set and more than two bits are
				// set: 7 (binary 111) gets it, 3 (binary 11) does not.
				String prefix = (bits&1)!=0 && Long.bitCount(bits)>2?I18N.SHARED.value():"";
				List<ICELayerObject> objsToCopy = entry.getValue();
				CELayer half = copyLayerWithoutObjects(layer);
				if(isGraph){
					((CEGraphLayer) half).enableGenerator(false);
				}
				CEModelUtilities.copyObjects(tempModel, Collections.singletonMap(half.getClass(), half), objsToCopy, prefix, true);
				half.setUUID(null); // rebuild index
				half.getUUID();
				half.setVariant(entry.getKey());
				// The transferred objects leave the source layer here, so a layer whose objects
				// all had a variant ends up empty and is removed after the loop.
				layer.modify(null, objsToCopy, true);
				
				// If an edge and a node were merged into a layer with a different variant we need to duplicate that node too
				if(isGraph){
					for (CEGraphNode node : ((CEGraphLayer<?, ? extends CEGraphNode>)half).getNodes()) {
						// A failed add means the node id is already used by a variant-0 edge or an
						// earlier split of this layer, so the copy gets a fresh id and its
						// attributes are copied to it in the temporary map and between the
						// temporary and model maps.
						if(!nodeIds.add(node.getUUID())){ // node id already in use
							UUID oldId = node.getUUID();
							node.resetUUID();
							UUID newId = node.getUUID();

							// carry the attributes over to the new id
							tempModel.getAttributeMap().copy(oldId, newId);
							
							CEObjectAttributeMap.copy(oldId, tempModel.getAttributeMap(), newId, attribMap);
						}
					}
				}
				
				
				// The final copy goes into the real model; the temporary half is removed
				// afterwards.
				CELayer copy = CEModelUtilities.copyLayer(model, half, prefix, true, false, false);
				
				// move the copy into the group tree matching its variant
				copyGroupHierarchy(layer, copy);
				reconnectAttributes(layer,copy);
				tempModel.removeLayer(half, true);
				for (IVariantConverter converter : converters) {
					converter.convertLayer(layer, copy);
				}
			}catch(CETransactionException e){
				Activator.getDefault().log.warning("Failed to convert scenarios for layer "+layer,e);
			}
		}
		
		for (IVariantConverter converter : converters) {
			converter.finalizeLayer(layer, this);
		}
		
		if(layer.getLayerObjectCount() == 0)
			model.removeLayer(layer, true);
	}
	
	/**
	 * Worklist pass: a group is removed only if it has no children and got at least one variant
	 * clone, and removing it queues its parent so an emptied chain collapses upward.
	 */
	private void removeEmptyGroups() {
		Set<CELayerGroup> groupsToCheck = new IdentityHashSet<CELayerGroup>(groupMapping.keySet());
		while(!groupsToCheck.isEmpty()){
			CELayerGroup g = groupsToCheck.iterator().next();
			if(g.getChildren(null).length == 0 && !groupMapping.get(g).isEmpty()){
				groupsToCheck.add(treeAdapter.findParent(g)); // check parent too
				treeAdapter.removeElement(g);
			}
			groupsToCheck.remove(g);
		}
	}



	private void copyGroupHierarchy(CELayer src,CELayer dst) {
		treeAdapter.removeElement(dst);
		CELayerGroup g = findOrCreateGroup(src,dst.getVariant());
		treeAdapter.addElementAt(g, dst);
	}
	
	/**
	 * Walks up from src: the root is returned as is, otherwise a clone of the parent for this
	 * variant is reused or created, recursing so the whole chain is mirrored. For a layer in A/B
	 * with variant 4: B gets clone B4, recursion clones A as A4 under root, and B4 is added under
	 * A4.
	 */
	private CELayerGroup findOrCreateGroup(Object src,long variant) {
		CELayerGroup parent = treeAdapter.findParent(src);
		if(parent.isRoot())
			return parent;
		
		List<CELayerGroup> list = groupMapping.get(parent);
		for(CELayerGroup g : list){
			if(g.getVariant()==variant)
				return g;
		}
		// now have to create group
		CELayerGroup g = new CELayerGroup(model,parent.getLabel());
		g.setVisible(parent.isVisible());
		g.setLockedNoUpdate(parent.isLocked());
		g.setColor(parent.getColor());
		g.setColored(parent.isColored());
		g.setVariant(variant);
		
		CELayerGroup newParent = findOrCreateGroup(parent,variant);
		treeAdapter.addElementAt(newParent, g);
		list.add(g);
		return g;
	}

	// this will make sure that objects are bound to the correct half layer
	private void reconnectAttributes(CELayer oldLayer,CELayer newLayer){
		// Attribute values ending in ".src" that hold the source layer's id as a binary string are
		// repointed to the new layer's id.
		String srcOld = UUIDGen.asBinaryString(oldLayer.getUUID());
		String srcNew = UUIDGen.asBinaryString(newLayer.getUUID());
		CEObjectAttributeMap amap = model.getAttributeMap();
		Set<String> names = new HashSet<String>();
		for (ICELayerObject obj : newLayer.getLayerObjects()) {

			amap.getNames(obj.getUUID(),obj.getSubObjId(), names);
			for(String n : names){
				if(!n.endsWith(".src"))
					continue;
				if(srcOld.equals(amap.getString(obj, n))){
					amap.put(obj, n, srcNew);
				}
			}
		}
	}


	/**
	 * The layer's objects are detached, the bare layer is written as one journal transaction into
	 * a buffer sized by the journal, replayed against the temporary model to build the copy, and
	 * the objects are reattached to the original.
	 */
	public CELayer copyLayerWithoutObjects(CELayer layer) throws CETransactionException {
		// copy layer but without objects
		CEJournal journal = new CEJournal(tempModel);
		List<? extends ICELayerObject> items = layer.disconnectLayerObjects();
		CETransaction t = new CETransaction(journal, layer);
		journal.add(t);
		ByteBuffer buffer = ByteBuffer.allocate(journal.size());
		journal.write(buffer);
		buffer.rewind();
		CEJournal copyJournal = new CEJournal(buffer,tempModel);
		CELayer l = (CELayer) copyJournal.currentCheckPoint().get(0).executeAndDispose(copyJournal, new NullProgressMonitor());
		layer.reconnectLayerObjects(items);
		l.setSyncData(null);
		tempModel.addLayer(l);
		return l;
	}
	
	private void removeVariantAttributes() {
		// remove all variant related attributes
		CEObjectAttributeMap amap = model.getAttributeMap();
		// Runs after the finally block, clearing the variant attribute for every id, including
		// ones not in converted layers.
		for(UUID id : amap.getUUIDs()){
			amap.removeNoUpdate(id,-1, "/ce/variant");
		}
	}
	
	public interface IVariantConverter {
		/** called for each new layer split off from the old layer */
		void convertLayer(CELayer oldLayer, CELayer newLayer);
		/** called when old layer has been fully split */
		void finalizeLayer(CELayer oldLayer,LegacyVariantConverter owner);
	}
	
	private static final int[] NEW_VARIANTS_VERSION = {9,2}; // 9.2
	
	public static void convertIfNeeded(CEModel model, CEJournal journal, IProgressMonitor monitor){
		// Returns without calling monitor.done when there is no journal.
		if (journal == null )
			return;
		int[] engineVersion = new int[]{journal.getMajor(), journal.getMinor()};
		// Only journals older than 9.2, e.g. 9.1, and models defining at least one variant are
		// converted.
		if( VersionUtilities.compareVersion(engineVersion, NEW_VARIANTS_VERSION) < 0 ){
			if (model.getVariants().getVariants().size()>0){
				LegacyVariantConverter converter = new LegacyVariantConverter(model);
				converter.convert(monitor);
			}
		}
		monitor.done();
	}
}
