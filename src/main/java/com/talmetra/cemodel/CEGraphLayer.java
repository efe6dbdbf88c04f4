/*
 * Keeps a layer's graph as a journaled list of edges and gets its nodes from a lazily built graph
 * context that maps each node to its incident edges. Edits go through modifyNoUpdate. It turns
 * node removals into removal of their incident edges and drops over-connected and duplicate
 * additions. It then updates the context, attribute entries and layer back-references, rebuilds
 * the edge list and passes the resulting edge and node sets to the subclass hook. The context is
 * rebuilt from the edge list after invalidateNode2Seg.
 */
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.CETransactionException;
import com.talmetra.cejournal.annotation.CEMember;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IdentityHashMap;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.rcp.Log;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class CEGraphLayer<E extends CEGraphEdge<N>,N extends CEGraphNode> extends CELayer implements ICEMergeableLayer,ICEBufferObjectLayer {
	public static final Class<CEGraphLayer> TYPE = CEGraphLayer.class;
	static final Log log = Activator.getDefault().log;
	/**
	 * The only persisted graph data; nodes are reached through these edges.
	 */
	@CEMember
	private List<E> edges = new ArrayList<E>();
	/**
	 * Built on demand by getGraphContext; null forces a rebuild from the edge list.
	 */
	GraphUtilities.GraphContext<E,N> context;

	public CEGraphLayer() {
		this(I18N.GRAPHS.value());
	}

	public CEGraphLayer(String displayName) {
		super(displayName);
	}

	public CEGraphLayer(CEJournal journal) {
	}

	@Override
	public void init(IProgressMonitor monitor) throws CETransactionException {
		super.init(monitor);
		// Restores the layer back-reference on each edge and on each node known to the context,
		// after the superclass has initialised.
		for (CEGraphEdge edge : edges)
			edge.setLayer(this);
		for (CEGraphNode node : getNodes()) {
			node.setLayer(this);
		}
	}

	@Override
	public void preSerialize(CEJournal journal) {
		prepareForSerialization();
	}

	@Override
	protected void modifyNoUpdate(Collection<? extends ICELayerObject> add, Collection<? extends ICELayerObject> removeAndDetach, boolean updateDerivedNoUpdateSources) {
		final Set<E> removeEdges = new IdentityHashSet<E>();
		final Set<E> addEdges = new IdentityHashSet<E>();
		final Set<N> removeNodes = new IdentityHashSet<N>();
		final Set<N> addNodes = new IdentityHashSet<N>();
		// Node removals are resolved through this map before the context changes, so a removed
		// node takes all its incident edges with it.
		final Map node2Seg = getGraphContext().getNode2Seg();
		if (removeAndDetach != null)
			for (ICELayerObject object : removeAndDetach) {
				if (object instanceof CEGraphNode) {
					for (CEGraphEdge edge : (List<CEGraphEdge>) node2Seg.get(object)) {
						removeEdges.add((E) edge);
					}
				}
				else if (object instanceof CEGraphEdge) {
					removeEdges.add((E) object);
				}
			}
		// Node objects in add are ignored; addNodes and removeNodes are filled only by the two
		// context calls below.
		if (add != null)
			for (ICELayerObject object : add) {
				if (object instanceof CEGraphEdge) {
					addEdges.add((E) object);
				}
			}
		// Sanitizing runs before the context sees the additions, so edges dropped for valency
		// never enter it.
		sanitize(addEdges);
		getGraphContext().addEdges(addEdges, addNodes);
		getGraphContext().removeEdges(removeEdges, removeNodes);

		// drop newly added edges that duplicate an existing edge at one of their nodes
		for (Iterator<E> iterator = addEdges.iterator(); iterator.hasNext();) {
			final E edge = iterator.next();
			boolean hasDuplicate = false;
			for (CEGraphNode node : edge.getNodes()) {
				// The incident lists already hold the new edges, so the edge itself is excluded; a
				// duplicate is taken out of the context as well as out of addEdges.
				for (CEGraphEdge edge2 : (List<CEGraphEdge>) (List) getGraphContext()._getNode2Seg().get(node)) {
					hasDuplicate |= edge != edge2 && edge.isDuplicate(edge2);
				}
			}
			if (hasDuplicate) {
				getGraphContext().remove(edge);
				iterator.remove();
			}
		}

		final CEModel model = getModel();
		// Attribute entries of removed objects are dropped only when the layer belongs to a model.
		if (model != null) {
			final CEObjectAttributeMap attributeMap = model.getAttributeMap();
			if (!removeEdges.isEmpty())
				attributeMap.removeAll(removeEdges);
			if (!removeNodes.isEmpty())
				attributeMap.removeAll(removeNodes);
		}

		// Removed objects lose their layer before added ones gain it.
		for (E edge : removeEdges) {
			edge.setLayer(null);
		}
		for (N node : removeNodes) {
			node.setLayer(null);
		}
		for (E edge : addEdges) {
			edge.setLayer(this);
		}
		for (N node : addNodes) {
			node.setLayer(this);
		}
		// Merging through an identity set keeps each edge once, even if an added edge is already
		// listed.
		final IdentityHashSet updatedEdges = new IdentityHashSet(edges);
		CollectionUtilities.removeAll(updatedEdges, removeEdges);
		CollectionUtilities.addAll(updatedEdges, addEdges);
		edges.clear();
		CollectionUtilities.addAll(edges, updatedEdges);
		modifyNoUpdate(removeEdges, addEdges, removeNodes, addNodes, removeAndDetach, updateDerivedNoUpdateSources);
	}

	// removes edges that would raise the valency of one of their nodes above 32
	private void sanitize(Set<E> edges) {
		final Map<CEGraphNode,Integer> node2valency = new IdentityHashMap<CEGraphNode,Integer>();
		int cntHighValencyEdges = 0;
		for (Iterator<E> it = edges.iterator(); it.hasNext();) {
			E edge = it.next();
			for (CEGraphNode node : edge.getNodes()) {
				// A node's count starts at the number of edges the context already lists for it,
				// or 0 for a node it does not know, and grows with each accepted edge of the
				// batch.
				Integer valency = node2valency.get(node);
				if (valency == null) {
					List<?> list = getGraphContext().getNode2Seg().get(node);
					if (list != null)
						node2valency.put(node, valency = list.size());
					else
						valency = 0;
				}
				valency += 1;
				node2valency.put(node, valency);
				// Example: a node with 32 edges reaches 33 on the first new edge touching it; that
				// edge is removed and the counts of its nodes up to and including this one are
				// lowered again, so later edges are judged against accepted ones only.
				if (valency > 32) {
					for (CEGraphNode counted : edge.getNodes()) {
						node2valency.put(counted, node2valency.get(counted) - 1);
						if (counted == node)
							break;
					}
					it.remove();
					cntHighValencyEdges++;
					break;
				}
			}
		}
		if (cntHighValencyEdges > 0)
			Activator.getDefault().log.warning("Removed " + cntHighValencyEdges + " graph segments containing high valency (>32) graph nodes");
	}

	protected abstract void modifyNoUpdate(Set<E> removeEdges, Set<E> addEdges,
			Set<N> removeNodes, Set<N> addNodes, Collection<? extends ICELayerObject> removeAndDetach,
			boolean updateDerivedNoUpdateSources);

	@Override
	public void expandForDelete(ICELayerObject object, Set<ICELayerObject> affected) {
		// Deleting a node pulls in all its incident edges; deleting an edge pulls in each end node
		// whose only incident edge it is, so no node is left without an edge.
		affected.add(object);
		final Map node2Seg = getGraphContext()._getNode2Seg();
		if (object instanceof CEGraphNode) {
			CollectionUtilities.addAll(affected, (Collection) node2Seg.get(object));
		}
		else if (object instanceof CEGraphEdge) {
			final CEGraphEdge edge = (CEGraphEdge) object;
			if (((List) node2Seg.get(edge.getNode0())).size() == 1) {
				affected.add(edge.getNode0());
			}
			if (((List) node2Seg.get(edge.getNode1())).size() == 1) {
				affected.add(edge.getNode1());
			}
		}
	}

	public List<E> getEdges() {
		return edges;
	}

	public Set<N> getNodes() {
		// Nodes are read from the keys of the context's node-to-edge map, building the context
		// first if needed.
		return getGraphContext()._getNode2Seg().keySet();
	}

	public GraphUtilities.GraphContext<E,N> getGraphContext() {
		if (context == null) {
			context = GraphUtilities.createGraphContext(getEdges());
		}
		return context;
	}

	public void invalidateNode2Seg() {
		context = null;
	}

	public abstract void prepareForSerialization();

	@Override
	public Collection<? extends ICELayerObject> copyObjects(Collection<? extends IAttributeObject> others, CELayer dstLayer, boolean repeat) throws CETransactionException {
		// Edges are copied with both end nodes, so a copied edge never refers to a node outside
		// the copied set; the identity set keeps a node shared by two edges once.
		return super.copyObjects(addNodesForEdges(others), dstLayer, repeat);
	}

	private Set<IAttributeObject> addNodesForEdges(Collection<? extends IAttributeObject> others) {
		final Set<IAttributeObject> result = new IdentityHashSet();
		for (IAttributeObject object : others) {
			result.add(object);
			CEGraphEdge edge;
			if (object instanceof CEGraphEdge && ((edge = (CEGraphEdge) object) == (CEGraphEdge) object)) {
				result.add(edge.getNode0());
				result.add(edge.getNode1());
			}
		}
		return result;
	}

	@Override
	public List<? extends ICELayerObject> disconnectLayerObjects() {
		// Hands the current list out and installs an empty one; reconnectLayerObjects puts a list
		// back as the edge list by assignment, without copying it.
		final List<E> oldEdges = edges;
		edges = new ArrayList<E>();
		return oldEdges;
	}

	@Override
	public void reconnectLayerObjects(List<? extends ICELayerObject> objs) {
		edges = (List<E>) (List) objs;
	}

	public abstract void enableGenerator(boolean b);

	public abstract boolean computeObjectVisibility(IDerivableSource source);

	public abstract void patchAttributes(CEObjectAttributeMap attributeValues);

	public abstract void handleLegacyAttributes(CEModelProvider provider);
}
