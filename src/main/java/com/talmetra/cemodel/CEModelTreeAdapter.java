/*
 * Maintains the tree of layers and layer groups for one CEModel and answers questions about it:
 * which group holds an element, whether something is locked, visible or displayed, which colour it
 * inherits and which layer a selected object belongs to. The root group sits in a map stored in
 * the model's data under this class and a fixed key, so a later adapter for the same model picks
 * up the same hierarchy. The adapter subscribes to the model's change core for ADDED and
 * PRE_DELETE. addChange only raises a flag, and commitChanges later reconciles the tree with
 * model.getLayers(). As an adapter factory, getAdapter keeps one adapter per model through a weak
 * cache.
 */
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.esri.prt.clients.ce.IShapeTree;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cejournal.annotation.CEMember;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.adapters.IChangeUnit;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * The adapter represents the layer hierarchy as shown in the tree.
 *
 * The hierarchy is kept in a group object that is stored at CEModel level.
 *
 * @see CELayerGroup
 * @see CEModel#getData(Class, String)
 */
@CEContainer
public class CEModelTreeAdapter implements IAdapterFactory, IWorkbenchAdapter, IChangeUnit<CEModel> {
    private final CEModel model;
    /**
     * Serves both as the key of the map in the model data and as the key of the root group inside
     * that map.
     */
    private static final String M_HIERARCHY = "layerHierarchy";
    private static final Class<CEModelTreeAdapter> CLS = CEModelTreeAdapter.class;
    @CEMember
    private CELayerGroup rootGroup;
    private final Map<String, Object> ceModelData;
    /**
     * Raised by addChange and cleared only by commitChanges after both reconciliation passes, so
     * several notifications collapse into one pass.
     */
    private boolean findNewLayers;
    private CESelectionProvider selectionProvider;
    /**
     * Keys are weak, and values are wrapped in WeakReference because the adapter strongly holds
     * its model, and a strong value would keep the key alive forever.
     */
    private static final WeakHashMap<CEModel, WeakReference<CEModelTreeAdapter>> model2adapter = new WeakHashMap<>();

    /**
     * Leaves model and rootGroup null, so only the factory methods getAdapter and getAdapterList
     * are usable; commitChanges returns at once because of the null model.
     */
    public CEModelTreeAdapter() {
        model = null;
        rootGroup = null;
        ceModelData = null;
    }

    /** Creates an adapter for the model, reusing the layer hierarchy stored in the model if there is one. */
    public CEModelTreeAdapter(CEModel model) {
        this.model = model;
        // A null result means no adapter has stored a hierarchy for this model yet, so a flat tree
        // is built from the model's current layers in their order.
        Map<String, Object> data = this.model.getData(CLS, M_HIERARCHY);
        if (data == null) {
            rootGroup = new CELayerGroup(model, "root");
            rootGroup.setColored(false);
            ceModelData = new HashMap<>();
            ceModelData.put(M_HIERARCHY, rootGroup);
            for (CELayer layer : model.getLayers()) {
                addElementAt(getRoot(), layer);
            }
            // Writes the new map into the model so the else branch below finds it the next time an
            // adapter is created.
            updateCEModelData();
        } else {
            ceModelData = data;
            Object hierarchy = data.get(M_HIERARCHY);
            // If the stored entry is not a group, an empty group is used, but it is not written
            // back into the map.
            if (hierarchy instanceof CELayerGroup)
                rootGroup = (CELayerGroup) hierarchy;
            else
                rootGroup = new CELayerGroup();
        }
        // Subscribes only after rootGroup exists, because commitChanges dereferences it.
        model.getChangeCore().insert(this, //
                EnumSet.of(//
                        ChangeCore.Change.ADDED, //
                        ChangeCore.Change.PRE_DELETE//
                ));
    }

    public boolean addChange(ChangeCore.Change change, CEModel model, Object object, Collection<?> collection) {
        // if a layer is added to the model
        findNewLayers |= object == model;
        return true;
    }

    public void commitChanges() {
        if (model == null)
            return;
        if (model.getUI() != null) {
            // Returning here keeps findNewLayers set, so the reconciliation runs on a later commit
            // once the interactive update ends.
            if (model.getUI().isInteractiveUpdateInProgress())
                return;
        }
        rootGroup.resetStatistics();
        if (this.findNewLayers) {
            for (CELayer layer : model.getLayers()) {
                // A null parent means the layer is not yet anywhere in the tree, so it is appended
                // to the root; placed layers keep their group.
                if (findParent(layer) == null) {
                    addElementAt(rootGroup, layer);
                }
            }
            // if a layer has been deleted
            {
                // Collects every element below the root once by identity. Each element is then
                // compared with the current layers using equals, and any element with no match is
                // detached from its parent; e.g. if the tree has A, B, C and the model has A, B,
                // then C is removed.
                Set<Object> elements = new IdentityHashSet<>();
                rootGroup.recursiveAddChildren(elements);
                for (Object layer : elements) {
                    boolean found = false;
                    for (CELayer layerNow : model.getLayers()) {
                        if (layerNow.equals(layer)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        removeElement(layer);
                    }
                }
            }
            this.findNewLayers = false;
        }
    }

    public CELayerGroup getRoot() {
        return rootGroup;
    }

    /** Adds the element to the group (the root if null); an added group gets the group as its parent. */
    public void addElementAt(CELayerGroup group, Object element) {
        if (group == null)
            group = getRoot();
        group.addChild(element);
        // Setting the parent link lets findParent answer for groups without searching the tree.
        if (element instanceof CELayerGroup)
            ((CELayerGroup) element).setParent(group);
    }

    /**
     * Adds the element to the group (the root if null) at the given index; an added group gets the group as its parent.
     */
    public void addElementAtIndex(CELayerGroup group, Object elem, int index) {
        if (group == null)
            group = getRoot();
        group.addChildAtIndex(elem, index);
        if (elem instanceof CELayerGroup)
            ((CELayerGroup) elem).setParent(group);
    }

    public void removeElement(Object element) {
        CELayerGroup parent = findParent(element);
        // An element that is not in the tree is silently ignored.
        if (parent == null)
            return;
        parent.removeChild(element);
        if (element instanceof CELayerGroup)
            ((CELayerGroup) element).setParent(null);
    }

    public Object[] getChildren(Object parent) {
        // A model maps to the root's children; any other type, including null (through getClass),
        // ends in an exception.
        if (parent instanceof CELayerGroup)
            return ((CELayerGroup) parent).getChildren(parent);
        else if (parent instanceof CELayer)
            return ((CELayer) parent).getChildren(parent);
        else if (parent instanceof CEModel)
            return getRoot().getChildren(null);
        throw new IllegalArgumentException("Unsupported parent type:" + parent.getClass().getName());
    }

    public Object getParent(Object element) {
        // Tree parents are not reported here; callers use findParent or getTreeParent.
        return null;
    }

    public ImageDescriptor getImageDescriptor(Object object) {
        return null;
    }

    public String getLabel(Object object) {
        return model.getLabel();
    }

    /**
     * Put this map back into the model after the hierarchy changes. The map holds the current root
     * group, except when the constructor fell back to a new group, and setRootGroup does not
     * update the map.
     */
    public void updateCEModelData() {
        model.putData(CLS, M_HIERARCHY, ceModelData);
    }

    @SuppressWarnings("unchecked")
    public <ADAPTER> ADAPTER getAdapter(Object adaptableObject, Class<ADAPTER> adapterType) {
        CEModelTreeAdapter adapter = null;
        // Answers only for a CEModel when the requested type is IWorkbenchAdapter or a subtype;
        // every other request gets null.
        if (adaptableObject instanceof CEModel && IWorkbenchAdapter.class.isAssignableFrom(adapterType)) {
            WeakReference<CEModelTreeAdapter> weakReference = model2adapter.get(adaptableObject);
            if (weakReference != null) {
                adapter = weakReference.get();
            }
            // If the cached adapter was collected, the new one rebuilds from the hierarchy stored
            // in the model data, so the tree layout survives.
            if (adapter == null) {
                adapter = new CEModelTreeAdapter((CEModel) adaptableObject);
                model2adapter.put((CEModel) adaptableObject, new WeakReference<>(adapter));
            }
        }
        return (ADAPTER) adapter;
    }

    public Class<?>[] getAdapterList() {
        return new Class<?>[] { CLS };
    }

    public CESelectionProvider getSelectionProvider() {
        // Created on the first call and reused afterwards.
        if (selectionProvider == null)
            selectionProvider = new CESelectionProvider(model);
        return selectionProvider;
    }

    /** Find the group an element resides in, or return null if it is not in the hierarchy */
    public CELayerGroup findParent(Object obj) {
        if (obj instanceof CELayerGroup) {
            CELayerGroup parent = ((CELayerGroup) obj).getParent();
            // With no cached parent the tree is searched and the result stored; for the root
            // itself the search yields null, so it is repeated on every call.
            if (parent == null) {
                // search from the root and remember the result in the group
                parent = findParent(getRoot(), obj);
                ((CELayerGroup) obj).setParent(parent);
            }
            return parent;
        }
        return findParent(getRoot(), obj);
    }

    public CELayerGroup findParent(CELayerGroup root, Object obj) {
        // Depth-first search that compares by identity and returns the first group found holding
        // obj.
        for (Object child : root.getChildren(root)) {
            if (child == obj)
                return root;
            if (child instanceof CELayerGroup) {
                CELayerGroup res = findParent((CELayerGroup) child, obj);
                if (res != null)
                    return res;
            }
        }
        return null;
    }

    public void setRootGroup(CELayerGroup rootGroup) {
        this.rootGroup = rootGroup;
    }

    public void dispose() {
        // Must be called to undo the subscription made in the constructor, or the change core
        // keeps notifying this adapter.
        model.getChangeCore().remove(this);
    }

    /** resolve (a selected object in the tree to a ) layer, or null if no layer related object */
    public CELayer getLayer(Object object) {
        if (object instanceof CELayer)
            return (CELayer) object;
        else if (object instanceof CELayer.ISublayerWorkbenchAdapter)
            return ((CELayer.ISublayerWorkbenchAdapter) object).getLayer();
        else if (object instanceof C3DBufferGeometry.Component) {
            // The container of the buffer geometry is tried first, and only if it is not a
            // CEGeometry is every layer object in the tree scanned for one owning this geometry.
            C3DBufferGeometry geometry = ((C3DBufferGeometry.Component) object).getGeometry();
            IC3DGeometryContainer container = geometry.getContainer();
            if (container instanceof CEGeometry) {
                return ((CEGeometry) container).getLayer();
            }
            ICELayerObject ceGeometry = findCEGeometryFromBufferGeometry(rootGroup, geometry); // somehow we have to inverse...
            return ceGeometry == null ? null : ceGeometry.getLayer();
        }
        else if (object instanceof ICELayerObject) {
            return ((ICELayerObject) object).getLayer();
        } else if (object instanceof DerivationContext) {
            // A context without a derivable yields a null source and so falls through to return
            // null.
            IDerivableSource derivableSource = ((DerivationContext) object).getDerivable() == null ? null
                    : ((DerivationContext) object).getDerivable().getDerivableSource();
            if (derivableSource instanceof AbstractDerivableSource) {
                return ((ICELayerObject) derivableSource).getLayer();
            }
        } else if (object instanceof IDerivable) {
            IDerivableSource derivableSource = ((IDerivable) object).getDerivableSource();
            if (derivableSource instanceof AbstractDerivableSource) {
                return ((ICELayerObject) derivableSource).getLayer();
            }
        } else if (object instanceof AbstractDerivableSource) {
            return ((ICELayerObject) object).getLayer();
        } else if (object instanceof IShapeTree.IShapeTreeNode) {
            IShapeTree shapeTree = ((IShapeTree.IShapeTreeNode) object).getShapeTree();
            DerivationContext derivationContext = shapeTree.getDerivationContext();
            IDerivableSource derivableSource = derivationContext.getDerivable() == null ? null
                    : derivationContext.getDerivable().getDerivableSource();
            if (derivableSource instanceof AbstractDerivableSource) {
                return ((ICELayerObject) derivableSource).getLayer();
            }
        }
        return null;
    }

    public boolean isLockedObject(Object obj) {
        Object parent = null;
        // A group starts the walk at itself so its own lock flag counts; a layer is checked itself
        // and then from its enclosing group. The walk stops at the root, so the root's flag is
        // never read; objects with no layer are unlocked.
        if (obj instanceof CELayerGroup) {
            parent = (CELayerGroup) obj;
        } else {
            CELayer l = getLayer(obj);
            if (l == null)
                return false;
            if (l.isLocked())
                return true;
            parent = findParent(l);
        }
        for (; parent != null && parent != getRoot(); parent = findParent(parent)) {
            if (((CELayerGroup) parent).locked)
                return true;
        }
        return false;
    }

    public boolean isVisibleAndUnlocked(Object element) {
        if (element instanceof IVisibilityToggleable && !((IVisibilityToggleable) element).isVisible())
            return false;
        if (element instanceof ILockable && ((ILockable) element).isLocked())
            return false;
        // Recursion climbs through getTreeParent until it returns null, so every ancestor must be
        // visible and unlocked.
        Object p = getTreeParent(element);
        if (p != null && !isVisibleAndUnlocked(p))
            return false;
        return true;
    }

    public Object getTreeParent(Object obj) {
        Object parent = null;
        if (obj instanceof CELayer) {
            parent = findParent(getRoot(), obj);
        } else if (obj instanceof IWorkbenchAdapter) {
            parent = ((IWorkbenchAdapter) obj).getParent(obj);
            // A non-sublayer object whose parent is a graph layer is redirected to one of that
            // layer's children: index 1 for street blocks and index 0 for anything else.
            if (!(obj instanceof CELayer.ISublayerWorkbenchAdapter) && (parent instanceof CEGraphLayer)) {
                boolean isBlock = obj instanceof ICEStreetBlock;
                parent = ((CEGraphLayer) parent).getChildren(parent)[isBlock ? 1 : 0];
            }
        }
        return parent;
    }

    public ICELayerObject findCEGeometryFromBufferGeometry(CELayerGroup root, C3DBufferGeometry geom) {
        // A null root searches the whole tree; only CEGeometry objects are matched, by identity of
        // their buffer geometry.
        if (root == null) {
            root = rootGroup;
        }
        for (Object child : root.getChildren(null)) {
            if (child instanceof CELayer) {
                CELayer l = (CELayer) child;
                for (ICELayerObject candidate : l.getLayerObjects()) {
                    if (candidate instanceof CEGeometry) {
                        if (((CEGeometry) candidate).getGeometry() == geom)
                            return candidate;
                    }
                }
            } else if (child instanceof CELayerGroup) {
                ICELayerObject cand = findCEGeometryFromBufferGeometry((CELayerGroup) child, geom);
                if (cand != null)
                    return cand;
            }
        }
        return null;
    }

    // a layer has to be displayed if it is visible
    // and all its parent groups are visible
    public boolean hasToBeDisplayed(CELayer l) {
        if (!l.isVisible()) {
            return false;
        }
        CELayerGroup group = findParent(l);
        // The root group's visibility is not considered; only groups strictly below it can hide
        // the layer.
        while (group != rootGroup && group != null) {
            if (!group.isVisible()) {
                return false;
            }
            group = findParent(group);
        }
        return true;
    }

    public C3DColor getInheritedColor(Object layer) {
        if (layer == null) {
            return null;
        }
        C3DColor color = null;
        // Starts from the object's own colour, then each coloured ancestor below the root
        // overrides it, so the outermost coloured group wins. For example, a red layer in blue G1,
        // inside green G2, inside the root, yields green.
        if (layer instanceof IColor) {
            color = ((IColor) layer).getColor();
        }
        CELayerGroup parent = findParent(layer);
        while (parent != rootGroup && parent != null) {
            if (parent.getColor() != null) {
                color = parent.getColor();
            }
            parent = findParent(parent);
        }
        return color;
    }

    /**
     * @return List of subgroups of the root group
     */
    public List<CELayerGroup> getGroups() {
        return rootGroup.getSubGroups();
    }

    /**
     * @param layersParent node (group) from which root to get all the Layers
     * @return List of Layers
     */
    public ArrayList<CELayer> getAllLayers(CELayerGroup layersParent) {
        // Depth-first in child order; every non-layer child is treated as a group and descended
        // into.
        if (layersParent == null)
            layersParent = rootGroup;
        ArrayList<CELayer> layers = new ArrayList<>();
        for (Object elem : layersParent.getChildren(null)) {
            if (elem instanceof CELayer) {
                layers.add((CELayer) elem);
            } else {
                ArrayList<CELayer> addedLayers = getAllLayers((CELayerGroup) elem);
                layers.addAll(addedLayers);
            }
        }
        return layers;
    }
}
