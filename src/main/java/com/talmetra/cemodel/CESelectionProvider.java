/*
 * Keeps the 3D view's current selection, the edit object with its edit mode, the shape-tree
 * objects and the local edits, and tells listeners about each change. setSelection normalises an
 * incoming selection: it drops locked objects, sorts derivables, derivation contexts and
 * shape-tree nodes into buckets, and picks one derivation context, favouring the edit object when
 * an edit mode is active. It then widens or narrows the selection according to that mode. The
 * flattened views of the selection are cached lazily and thrown away on each new selection. The
 * edit mode must be set before setSelection runs, because the filtering reads it.
 */
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IShapeTree;
import com.esri.prt.clients.ce.IShapeTree.IShapeTreeNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.corebounce.caf.IAssociatedObjectProvider;
import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.lib3d2.trans.IC3DBasisProvider;
import org.corebounce.lib3d2.ui.ILocalEdits;
import org.corebounce.rcp.IDisposable;
import org.corebounce.threads.EXE;
import org.corebounce.threads.ExecDomain;
import org.corebounce.ui.IEditObjectsChangedListener;
import org.corebounce.ui.IEditObjectsChangedListener.EditObjectMode;
import org.corebounce.ui.ISTObjectsChangedListener;
import org.corebounce.ui.LeadStructuredSelection;
import org.corebounce.ui.SelectionUtilities;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * Besides the JFace selection listeners, keeps separate listener lists for pre-selection,
 * edit-object, shape-tree-object, local-edits and associated-objects events, and fires each list
 * only from its matching setter or fire method.
 */
public class CESelectionProvider implements IPostSelectionProvider {
    private ListenerList<ISelectionChangedListener> selectionChangedListeners = new ListenerList<>();
    private ListenerList<ISelectionChangedListener> preSelectionChangedListeners = new ListenerList<>();
    private ListenerList<ISelectionChangedListener> postSelectionChangedListeners = new ListenerList<>();
    private ListenerList<IEditObjectsChangedListener> editObjectChangedListeners = new ListenerList<>();
    private ListenerList<ISTObjectsChangedListener> stObjectsChangedListeners = new ListenerList<>();
    private ListenerList<ILocalEditsChangedListener> localEditsChangedListeners = new ListenerList<>();
    private ListenerList<IAssociatedObjectsChangedListener> associatedObjectsChangedListeners = new ListenerList<>();
    
    /**
     * Starts as the empty selection and is replaced only by the outermost setSelection call or
     * reset by dispose.
     */
    protected LeadStructuredSelection currentSelection = LeadStructuredSelection.EMPTY_SELECTION;
    /**
     * Lazily built, unmodifiable, flattened view of currentSelection; null means it must be
     * rebuilt on the next read.
     */
    private Set<Object> selectedObjects;
    /**
     * Array form of selectedObjects; it is built from that set and cleared at the same time.
     */
    private Object[] selectedObjectsA;
    private Object editObject = null;
    private EditObjectMode editObjectMode = EditObjectMode.NONE;
    private Set<Object> shapeTreeObjects;
    private ILocalEdits localEdits = null;
    
    private static final boolean DBG = false;
    /**
     * Nesting depth of setSelection calls; only the call that raises it to 1 updates the selection
     * and fires events.
     */
    private int lvl;
    private final CEModel model;

    /**
     * With a null model, setSelection returns at once, so the selection can never change.
     */
    public CESelectionProvider(CEModel model) {
        this.model = model;
    }
    
    public interface ILocalEditsChangedListener {
        void localEditsChanged(ILocalEdits oldLocalEdits, ILocalEdits newLocalEdits);
    }

    /**
     * Nulls the selection, pre-, post- and edit-object listener lists, which turns their
     * add/remove methods and setSelection into no-ops. It also resets the selection state to empty
     * and the mode to NONE.
     */
    public void dispose() {
        selectionChangedListeners = null;
        preSelectionChangedListeners = null;
        postSelectionChangedListeners = null;
        editObjectChangedListeners = null;
        currentSelection = LeadStructuredSelection.EMPTY_SELECTION;
        selectedObjects = null;
        selectedObjectsA = null;
        editObject = null;
        editObjectMode = EditObjectMode.NONE;
        localEdits = null;
    }
    
    @Override public void addSelectionChangedListener(ISelectionChangedListener listener) {
        if (selectionChangedListeners == null)
            return;
        selectionChangedListeners.add(listener);
    }
    
    @Override public void removeSelectionChangedListener(ISelectionChangedListener listener) {
        if (selectionChangedListeners == null)
            return;
        selectionChangedListeners.remove(listener);
    }
    
    public void addEditObjectChangedListener(IEditObjectsChangedListener listener) {
        if (editObjectChangedListeners == null)
            return;
        editObjectChangedListeners.add(listener);
    }
    
    public void removeEditObjectChangedListener(IEditObjectsChangedListener listener) {
        if (editObjectChangedListeners == null)
            return;
        editObjectChangedListeners.remove(listener);
    }
    
    public void addSTObjectChangedListener(ISTObjectsChangedListener listener) {
        if (stObjectsChangedListeners == null)
            return;
        stObjectsChangedListeners.add(listener);
    }
    
    public void removeSTObjectChangedListener(ISTObjectsChangedListener listener) {
        if (stObjectsChangedListeners == null)
            return;
        stObjectsChangedListeners.remove(listener);
    }
    
    @Override public LeadStructuredSelection getSelection() {
        return currentSelection;
    }
    
    /**
     * Group entries are expanded by flattenHierarchy the first time this is read after a selection
     * change. The same unmodifiable set is returned until setSelection clears the cache.
     */
    public Set<Object> getSelectedObjectsSet() {
        if (selectedObjects == null) {
            selectedObjects = Collections.unmodifiableSet(flattenHierarchy(currentSelection.toSet()));
        }
        return selectedObjects;
    }
    
    /**
     * Return a flat array of selected objects, where all layergroups are expanded to lowest level.
     */    
    public Object[] getSelectedObjects() {
        // Every caller gets the same array instance until the next selection change, so writing
        // into it changes what other callers see.
        if (selectedObjectsA == null) {
            selectedObjectsA = getSelectedObjectsSet().toArray();
        }
        return selectedObjectsA;
    }
    
    public void clearSelection() {
        setSelection(LeadStructuredSelection.EMPTY_SELECTION);
    }
    
    /**
     * Runs the current selection through the filtering again, for example so that it matches a
     * changed edit object or mode.
     */
    public void refreshSelection() {
        setSelection(currentSelection);
    }
    
    /**
     * Syntax sugar
     */
    public LeadStructuredSelection replaceSelection(LeadStructuredSelection selection) {
        // The previous selection is read before setSelection replaces it, so the caller can
        // restore it later.
        LeadStructuredSelection ret = getSelection();
        setSelection(selection);
        return ret;
    }

    @Override public void setSelection(ISelection selection) {
        // After dispose, this list is null and the call is ignored.
        if (selectionChangedListeners == null)
            return;
        
        if (model == null)
            return;

        // The selection is first converted with SelectionUtilities against
        // IC3DBasisProvider.class, and all later bucketing works on the resulting list.
        List<?> selectionList = SelectionUtilities.toLeadStructuredSelection(selection, IC3DBasisProvider.class).toList();

        IdentityHashSet<Object> selectionSet = new IdentityHashSet<>();
        List<IDerivable> derivables = new ArrayList<>();
        List<DerivationContext> derivationContexts = new ArrayList<>();
        List<IShapeTree.IShapeTreeNode> shapeTreeNodes = new ArrayList<>();
        
        // Filter that ignores locked objects
        CEModelTreeAdapter ceModelTreeAdapter = CEModel.getCEModelTreeAdapter(model);
        
        for (Iterator<?> it = selectionList.iterator(); it.hasNext();) {
            Object obj = it.next();
            // Layers and layer groups are tested before the lock check, so they are kept even when
            // locked. Other locked objects are dropped, and unclassified objects go straight into
            // the result set.
            if (obj instanceof CELayer || obj instanceof CELayerGroup)
                selectionSet.add(obj);
            else if (ceModelTreeAdapter.isLockedObject(obj))
                continue;
            else if (obj instanceof IShapeTree.IShapeTreeNode)
                shapeTreeNodes.add((IShapeTree.IShapeTreeNode) obj);
            else if (obj instanceof IDerivable)
                derivables.add((IDerivable) obj);
            else if (obj instanceof DerivationContext)
                derivationContexts.add((DerivationContext) obj);
            else
                selectionSet.add(obj);
        }
        
        // Process leadObject
        Object leadObject = SelectionUtilities.leadElement(selection);
        // The lead element is mapped to a derivable: a derivation context maps to its derivable,
        // and a shape-tree node maps to the derivable of its tree's context. A disposed context is
        // left unmapped.
        if (leadObject instanceof DerivationContext && !((DerivationContext) leadObject).isDisposed())
            leadObject = ((DerivationContext) leadObject).getDerivable();
        else if (leadObject instanceof IShapeTree.IShapeTreeNode) {
            DerivationContext dc = ((IShapeTree.IShapeTreeNode) leadObject).getShapeTree().getDerivationContext();
            if (dc != null && !dc.isDisposed())
                leadObject = dc.getDerivable();
        }

        // A disposed or locked lead is discarded, so the later fallbacks may choose a new lead.
        if (leadObject instanceof IDerivable && ((IDerivable) leadObject).isDisposed())
            leadObject = null;
        if (ceModelTreeAdapter.isLockedObject(leadObject))
            leadObject = null;

        DerivationContext derivationContext = null;
        // The lead derivable's live derivation context becomes the first candidate; the do-block
        // below keeps it unless it is missing or disposed.
        if (leadObject instanceof IDerivable) {
            IDerivable derivable = (IDerivable) leadObject;
            if (!derivable.isDisposed()) {
                DerivationContext dc = derivable.getDerivationContext();
                if (dc == null || dc.isDisposed())
                    dc = null;
                else
                    derivationContext = dc;
            }
        }

        // Determine what derivationcontext to select
        do { // for 'break'
            // If in edit mode for derivationcontext, only allow selection for this derivationcontext
            if (getEditObjectMode() != EditObjectMode.NONE) {
                // In an edit mode, a live edit-object context wins when it is selected directly,
                // through its derivable, or through one of its shape-tree nodes. The inner break
                // leaves only the for-loop, but because the context is then non-null, the
                // fallbacks below are skipped.
                if (getEditObject() instanceof DerivationContext) {
                    DerivationContext dc = (DerivationContext) getEditObject();
                    if (!dc.isDisposed()) {
                        if (derivationContexts.contains(dc)) {
                            derivationContext = dc;
                            break;
                        }
                        if (derivables.contains(dc.getDerivable())) {
                            derivationContext = dc;
                            break;
                        }
                        for (IShapeTree.IShapeTreeNode node : shapeTreeNodes) {
                            if (node.getShapeTree().getDerivationContext() == dc) {
                                derivationContext = dc;
                                break;
                            }
                        }
                    }
                }
            }
            
            // If no derivationcontext, select first selected derivationcontext
            if (derivationContext == null || derivationContext.isDisposed()) {
                // Fallback order: first selected context, then the first derivable's context, then
                // the first shape-tree node's context. Each step runs only if the previous one
                // gave null or a disposed context.
                if (!derivationContexts.isEmpty()) {
                    derivationContext = derivationContexts.get(0);
                }
                
            }
            
            // If no derivationcontext, get derivationcontext of first selected derivable
            if (derivationContext == null || derivationContext.isDisposed()) {
                if (!derivables.isEmpty()) {
                    derivationContext = derivables.get(0).getDerivationContext();
                }
            }
            
            // If no derivationcontext, get first derivationcontext from shapeTreeNodes
            if (derivationContext == null || derivationContext.isDisposed()) {
                if (!shapeTreeNodes.isEmpty()) {
                    derivationContext = shapeTreeNodes.get(0).getShapeTree().getDerivationContext();
                }
            }
            
        } while (false);

        // A disposed context can still come from the fallbacks; it is cleared here so the rest of
        // the method sees only null or a live context.
        if (derivationContext != null && derivationContext.isDisposed())
            derivationContext = null;
        
        // Filter selected shapeTreeNodes by derivationcontext when in edit mode
        if (getEditObjectMode() != EditObjectMode.NONE) {
            // In any edit mode, only nodes whose tree belongs to the chosen context are kept,
            // compared by identity. With no chosen context, every node is removed.
            List<IShapeTreeNode> filteredShapeTreeNodes = new ArrayList<>();
            if (derivationContext != null) {
                DerivationContext dc = derivationContext;
                for (IShapeTreeNode node: shapeTreeNodes)
                    if (node.getShapeTree().getDerivationContext() == dc)
                        filteredShapeTreeNodes.add(node);
            }
            shapeTreeNodes = filteredShapeTreeNodes;
        }
        
        // Process selected derivables and derivationcontexts and selected shapetree nodes
        if (getEditObjectMode() == EditObjectMode.LOCALEDITS) {
            // In LOCALEDITS mode the result is the chosen context, its derivable and the filtered
            // nodes, with the derivable as lead. Without a context, none of the bucketed objects
            // are added.
            if (derivationContext != null) {
                selectionSet.add(derivationContext);
                selectionSet.add(derivationContext.getDerivable());
                selectionSet.addAll(shapeTreeNodes);
                leadObject = derivationContext.getDerivable();
            }
        } else if (getEditObjectMode() != EditObjectMode.INSPECT) {
            
            // Outside an edit view, each node is replaced by its tree's context and derivable; the
            // nodes themselves are never added. For example, a node n in a tree of context c with
            // derivable d yields {c, d}, and if n was the lead, the lead is d.
            for (IShapeTreeNode node: shapeTreeNodes) {
                DerivationContext dc = node.getShapeTree().getDerivationContext();
                if (dc != null && !dc.isDisposed()) {
                    // The contains checks are linear scans that keep duplicates out of the lists;
                    // the result set is an identity set anyway.
                    if (!derivationContexts.contains(dc))
                        derivationContexts.add(dc);
                    IDerivable derivable = dc.getDerivable();
                    if (derivable != null && !derivable.isDisposed())
                        if (!derivables.contains(derivable))
                            derivables.add(derivable);
                }
            }
            
            // Derivables and contexts are added in both directions, so selecting either one of a
            // pair always selects the other.
            selectionSet.addAll(derivables);
            // Also include derivationcontext if any derivable is selected
            for (IDerivable derivable : derivables ) {
                DerivationContext dc = derivable.getDerivationContext();
                if (dc != null)
                    selectionSet.add(dc);
            }
            
            selectionSet.addAll(derivationContexts);
            // Also include derivables if any derivationcontext is selected
            for (DerivationContext dc : derivationContexts) {
                IDerivable derivable = dc.getDerivable();
                if (derivable != null)
                    selectionSet.add(derivable);
            }
            
            // Fix leadobject
            if (leadObject == null && !derivables.isEmpty())
                leadObject = derivables.get(0);
            if (leadObject == null && !derivationContexts.isEmpty())
                leadObject = derivationContexts.get(0).getDerivable();
            
        } else {
            
            // EditObjectMode.INSPECT
            if (derivationContext != null && !shapeTreeNodes.isEmpty()) {
                // INSPECT mode prefers the filtered shape-tree nodes, with the first one as lead.
                // Without nodes it selects the chosen context and its derivable, and without a
                // chosen context it falls back to a live edit-object context.
                selectionSet.addAll(shapeTreeNodes);
                leadObject = shapeTreeNodes.get(0);
            } else if (derivationContext != null) {
                selectionSet.add(derivationContext);
                selectionSet.add(derivationContext.getDerivable());
                leadObject = derivationContext.getDerivable();
            } else if (getEditObject() instanceof DerivationContext) {
                DerivationContext dc = (DerivationContext) getEditObject();
                if (!dc.isDisposed()) {
                    selectionSet.add(dc);
                    selectionSet.add(dc.getDerivable());
                    leadObject = dc.getDerivable();
                }
            }
            
        }
        
        try {
            // A listener that calls setSelection while events are firing reaches depth 2, and that
            // nested call changes nothing. The finally block restores the depth even when a
            // listener throws.
            lvl++;
            if (lvl == 1) {
                IdentityHashSet<Object> selectionSet2 = selectionSet;
                // The lead is kept only if it ended up in the result set; otherwise the new
                // selection has no lead element.
                currentSelection = new LeadStructuredSelection(selectionSet2, selectionSet2.contains(leadObject) ? leadObject : null);
                
                // Clearing both caches makes getSelectedObjectsSet and getSelectedObjects rebuild
                // from the new selection.
                selectedObjects = null;
                selectedObjectsA = null;
                
                // Selections of more than 5000 elements are fired from inside an EXE.SYNC block in
                // ExecDomain.BUSY; smaller ones are fired directly.
                if (currentSelection.size() > 5000) {
                    new EXE.SYNC(ExecDomain.BUSY) {
                        @Override public void run() {
                            fireSelectionChanged();
                        }
                    };
                } else {
                    fireSelectionChanged();
                }
            }
        } finally {
            lvl--;
        }
    }
    
    /**
     * Adds the provided elements to the provided selection
     */
    public void addToSelection(Collection<?> additionalSelection) {
        // The added objects go through setSelection, so they are classified and filtered like any
        // other selection. The current lead element is passed on as the lead.
        Set<Object> selection = currentSelection.toSet();
        CollectionUtilities.addAll(selection, additionalSelection);
        setSelection(new LeadStructuredSelection(selection, currentSelection.getLeadElement()));
    }
    
    /**
     * Tests if the provided object is an object in the current selection.
     * AssociatedObjectProvider elements are excluded from the search.
     */
    public boolean isSelected(Object object) {
        return isSelected(object, false);
    }
    
    /**
     * Tests if the provided object is an object in the current selection.
     * AssociatedObjectProvider elements can optionally be included in the search.
     */
    public boolean isSelected(Object object, boolean includeAssociatedObjectProviders) {
        // The search runs on the flattened set, so children of a selected layer group count as
        // selected.
        if (getSelectedObjectsSet().contains(object))
            return true;
        if (includeAssociatedObjectProviders) {
            // Slow!
            IdentityHashSet<Object> associatedObjectSet = new IdentityHashSet<>();
            // Each selected associated-object provider fills one reused identity set, which is
            // cleared before every provider. The first match returns true.
            for (Object objectToCheck : getSelectedObjectsSet())
                if (objectToCheck instanceof IAssociatedObjectProvider) {
                    associatedObjectSet.clear();
                    ((IAssociatedObjectProvider) objectToCheck).getAssociatedObjects(associatedObjectSet);
                    if (associatedObjectSet.contains(object))
                        return true;
                }
        }
        return false;
    }
    
    public void setEditObject(Object editObject, EditObjectMode editObjectMode) {
        // A null mode is stored as NONE, so getEditObjectMode never returns null.
        if (editObjectMode == null)
            editObjectMode = EditObjectMode.NONE;
        // The edit object is compared by identity. Setting the same object and mode again does
        // nothing and fires no event.
        if (editObject != this.editObject || editObjectMode != this.editObjectMode) {
            if (localEdits != null)
                localEdits.resetStepup();
            Object oldEditObject = this.editObject;
            EditObjectMode oldEditObjectMode = this.editObjectMode;
            // An old edit object that was already disposed is reported to listeners as null and
            // gets no shape-tree cleanup.
            if (oldEditObject instanceof IDisposable && ((IDisposable)oldEditObject).isDisposed()) // Allow editObject to be disposed elsewhere
                oldEditObject = null;
            // When a context or derivable stops being the edit object, its context's tracked shape
            // tree is cleared.
            if (oldEditObject instanceof DerivationContext)
                ((DerivationContext) oldEditObject).getOrCreateShapeTreesTracker().clearShapeTree();
            if (oldEditObject instanceof IDerivable)
                ((IDerivable) oldEditObject).getDerivationContext().getOrCreateShapeTreesTracker().clearShapeTree();
            this.editObject = editObject;
            this.editObjectMode = editObjectMode;
            fireEditObjectChanged(oldEditObject, oldEditObjectMode, this.editObject, this.editObjectMode);
        }
    }
    
    public void resetEditObject() {
        // Keeps the current mode and only drops the edit object.
        setEditObject(null, editObjectMode);
    }
    
    public void resetEditObjectAndMode() {
        setEditObject(null, EditObjectMode.NONE);
    }
    
    public Object getEditObject() {
        return editObject;
    }
    
    public EditObjectMode getEditObjectMode() {
        return editObjectMode;
    }
    
    public void setSTObjects(ISelection stObjects) {
        Set<Object> oldNonStickyObjects = shapeTreeObjects;
        // The old set is handed to listeners unchanged; a null value is reported as an empty set.
        shapeTreeObjects = SelectionUtilities.elements(stObjects);
        fireSTObjectsChanged(oldNonStickyObjects, shapeTreeObjects);
    }
    
    public Set<Object> getSTObjects() {
        // A null field means no shape-tree objects have been set yet, and callers see an empty
        // set.
        if (shapeTreeObjects == null)
            return Collections.emptySet();
        return shapeTreeObjects;
    }
    
    public void fireSelectionChanged() {
        // One event is delivered to the pre, normal and post listeners, in that order, so
        // pre-listeners see the new selection before the others.
        final SelectionChangedEvent event = new SelectionChangedEvent(this, currentSelection);
        preSelectionChangedListeners.forEach(item -> item.selectionChanged(event));
        selectionChangedListeners.forEach(item -> item.selectionChanged(event));
        postSelectionChangedListeners.forEach(item -> item.selectionChanged(event));
    }
    
    private void fireEditObjectChanged(Object oldEditObject, EditObjectMode oldEditObjectMode, Object newEditObject, EditObjectMode newEditObjectMode) {
        // Returns quietly after dispose, since dispose nulls this list.
        if (editObjectChangedListeners == null)
            return;
        editObjectChangedListeners.forEach(item -> item.editObjectChanged(oldEditObject, oldEditObjectMode, newEditObject, newEditObjectMode));
    }
    
    private void fireSTObjectsChanged(Set<Object> oldObjects, Set<Object> newObjects) {
        // Null sets are replaced with empty sets so listeners never receive null.
        if (oldObjects == null)
            oldObjects = Collections.emptySet();
        if (newObjects == null)
            newObjects = Collections.emptySet();
        final Set<Object> oldObjects2 = oldObjects;
        final Set<Object> newObjects2 = newObjects;
        stObjectsChangedListeners.forEach(item -> item.stObjectsChanged(oldObjects2, newObjects2));
    }
    
    private void fireLocalEditsChanged(ILocalEdits oldLocalEdits, ILocalEdits newLocalEdits) {
        // Called only from setLocalEdits, with the previous and new values.
        localEditsChangedListeners.forEach(item -> item.localEditsChanged(oldLocalEdits, newLocalEdits));
    }
    
    /**
     * Public so that code outside this class can announce that associated objects changed; this
     * class never calls it.
     */
    public void fireAssociatedObjectsChanged() {
        associatedObjectsChangedListeners.forEach(item -> item.associatedObjectsChanged());
    }
    
    @Override
    public void addPostSelectionChangedListener(ISelectionChangedListener listener) {
        if (postSelectionChangedListeners == null)
            return;
        postSelectionChangedListeners.add(listener);
    }
    
    @Override
    public void removePostSelectionChangedListener(ISelectionChangedListener listener) {
        if (postSelectionChangedListeners == null)
            return;
        postSelectionChangedListeners.remove(listener);
    }
    
    public void addPreSelectionChangedListener(ISelectionChangedListener listener) {
        if (preSelectionChangedListeners == null)
            return;
        preSelectionChangedListeners.add(listener);
    }
    
    public void removePreSelectionChangedListener(ISelectionChangedListener listener) {
        if (preSelectionChangedListeners == null)
            return;
        preSelectionChangedListeners.remove(listener);
    }
    
    public void addLocalEditsChangedListener(ILocalEditsChangedListener listener) {
        if (localEditsChangedListeners == null)
            return;
        localEditsChangedListeners.add(listener);
    }
    
    public void removeLocalEditsChangedListener(ILocalEditsChangedListener listener) {
        if (localEditsChangedListeners == null)
            return;
        localEditsChangedListeners.remove(listener);
    }
    
    public void addAssociatedObjectsChangedListener(IAssociatedObjectsChangedListener listener) {
        if (associatedObjectsChangedListeners == null)
            return;
        associatedObjectsChangedListeners.add(listener);
    }
    
    public void removeAssociatedObjectsChangedListener(IAssociatedObjectsChangedListener listener) {
        if (associatedObjectsChangedListeners == null)
            return;
        associatedObjectsChangedListeners.remove(listener);
    }
    
    /**
     * Replaces CELayerGroups in selection with their children, recursively
     */
    private Set<Object> flattenHierarchy(Set<Object> objects) {
        // A layer group is replaced by whatever its recursiveAddChildren puts into the identity
        // set, so each member is kept once by identity.
        Set<Object> ret = new IdentityHashSet<Object>();
        for (Object obj : objects)
            if (obj instanceof CELayerGroup)
                ((CELayerGroup)obj).recursiveAddChildren(ret);
            else
                ret.add(obj);
        return ret;
    }
    
    public void setLocalEdits(ILocalEdits newLocalEdits) {
        // Fires on every call, even when the new value is the same instance as the old one.
        ILocalEdits oldLocalEdits = localEdits;
        localEdits = newLocalEdits;
        fireLocalEditsChanged(oldLocalEdits, localEdits);
    }
    
    public ILocalEdits getLocalEdits() {
        return localEdits;
    }

}
