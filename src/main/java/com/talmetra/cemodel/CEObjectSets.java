/*
 * Keeps an ordered list of named object sets for a model and saves it as an array of names. The
 * array sits in one shared map in the model data, under a storage key given by the caller, so
 * several collections can share that map. The constructor rebuilds the sets from the stored names
 * by reflection, using the (CEModel, String) constructor of the given subclass. add, rename,
 * remove and swap each rewrite the name array and then notify the registered listeners. The class
 * also acts as the tree node whose children are the sets, and it offers a dialog for picking a
 * unique set name.
 */
package com.talmetra.cemodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.ui.InputVerifiers;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class CEObjectSets implements IWorkbenchAdapter {
    /**
     * One map under this key holds the name arrays of every storage key.
     */
    public final static String KEY_NAMES = "CEObjectSets.names"; //$NON-NLS-1$
    private final List<CEObjectSet> sets = new ArrayList<>();
    private final String defaultSetName;
    private final String setLabel;
    private final String setsLabel;
    private final CEModel model;
    private final String storageKey;
    private final ListenerList<ICEObjectSetsChangedListener> objectSetsChangedListeners = new ListenerList<>();

    public CEObjectSets(CEModel model, String storageKey, String defaultSetName, String setLabel, String setsLabel,
            Class<? extends CEObjectSet> clazz) {
        this.model = model;
        this.storageKey = storageKey;
        this.setLabel = setLabel;
        this.setsLabel = setsLabel;
        this.defaultSetName = defaultSetName;
        {
            Map<String, Object> dataRhs = model.getData(CEObjectSets.class, KEY_NAMES);
            if (dataRhs != null) {
                // The stored order of names becomes the list order.
                String[] nameList = (String[]) dataRhs.get(storageKey);
                if (nameList != null) {
                    for (String name : nameList) {
                        try {
                            // A set whose construction fails is dropped, and its name disappears
                            // from storage at the next store.
                            CEObjectSet objectSet = clazz.getConstructor(CEModel.class, String.class).newInstance(model, name);
                            objectSet.setParent(this);
                            sets.add(objectSet);
                        } catch (Exception e) {
                            // we will simply drop the set if it can't be constructed
                        }
                    }
                }
            }
        }
    }

    public void add(CEObjectSet objectSet) {
        objectSet.setParent(this);
        // indexOf uses CEObjectSet.equals, which compares names, so a set with an existing name
        // replaces the old one at the same position instead of being appended.
        int index = sets.indexOf(objectSet);
        if (index < 0)
            sets.add(objectSet);
        else {
            sets.remove(index);
            sets.add(index, objectSet);

        }
        store();
    }

    public void rename(CEObjectSet setLhs, String nameNew) {
        // A set not in the list is just renamed and appended. Otherwise remove() runs while the
        // set still has its old name, and store() runs under the new one, so its saved data moves
        // to the new name while it keeps its place.
        int index = sets.indexOf(setLhs);
        if (index < 0) {
            setLhs.name = nameNew;
            sets.add(setLhs);
        } else {
            sets.remove(index);
            setLhs.remove();
            setLhs.name = nameNew;
            setLhs.store();
            sets.add(index, setLhs);
        }
        store();
    }

    public void remove(CEObjectSet setsLhs) {
        // The set is found by name equality, and its own stored data is removed as well.
        sets.remove(setsLhs);
        setsLhs.remove();
        store();
    }

    public int indexOf(CEObjectSet defaultSet) {
        return sets.indexOf(defaultSet);
    }

    public int size() {
        return sets.size();
    }

    public CEObjectSet first() {
        // Throws IndexOutOfBoundsException when there are no sets; last() does the same.
        return sets.get(0);
    }

    public CEObjectSet last() {
        return sets.get(sets.size() - 1);
    }

    public void swap(int indexLhs, int indexRhs) {
        // Out-of-range indices are ignored without storing or notifying; equal indices still store
        // and notify.
        if (indexLhs < 0 || indexLhs >= sets.size())
            return;
        if (indexRhs < 0 || indexRhs >= sets.size())
            return;
        CEObjectSet swap = sets.get(indexLhs);
        sets.set(indexLhs, sets.get(indexRhs));
        sets.set(indexRhs, swap);
        store();
    }

    private void store() {
        // Reuses the existing map so the name arrays of other storage keys stay in place.
        Map<String, Object> dataLhs = model.getData(CEObjectSets.class, KEY_NAMES);
        if (dataLhs == null)
            dataLhs = new HashMap<>();
        dataLhs.put(storageKey, getNames());
        model.putData(CEObjectSets.class, CEObjectSets.KEY_NAMES, dataLhs);
        // Listeners hear of every stored change, after the model data is updated.
        fireObjectSetChanged(model);
    }

    public String[] getNames() {
        List<String> list = new ArrayList<>();
        for (CEObjectSet objectSet : sets) {
            list.add(objectSet.getName());
        }
        return list.toArray(new String[list.size()]);
    }

    public CEObjectSet[] getObjectSets() {
        return sets.toArray(new CEObjectSet[sets.size()]);
    }

    /** Get the default set name */
    public String getDefaultSetName() {
        return defaultSetName;
    }

    /** Get the label of a set */
    public String getSetLabel() {
        return setLabel;
    }

    /** Get the label of the sets */
    public String getSetsLabel() {
        return setsLabel;
    }

    public String getNewName(String[] names, Shell shell, String defaultName) {
        // Proposes defaultName made unique against names. The dialog rejects empty or duplicate
        // input, and cancelling returns null.
        String name = TextUtilities.makeUniqueByNumber(defaultName, names);
        InputDialog inputDialog = new InputDialog(shell, //
                I18N.RENAME_setLabel.value(setLabel), //
                I18N.setLabel_NAME.value(setLabel), //
                name, //
                InputVerifiers.newValidator(new VerifyListener[] { //
                        InputVerifiers.nonEmpty(I18N.setsLabel_MUST_HAVE_A_NAME.value(setsLabel)), //
                        InputVerifiers.isUnique(I18N.setsLabel_NAME_MUST_BE_UNIQUE.value(setsLabel), names)//
                }));
        if (inputDialog.open() == Window.OK) {
            return inputDialog.getValue();
        }
        return null;
    }

    @Override
    public Object[] getChildren(Object o) {
        return getObjectSets();
    }

    @Override
    public String getLabel(Object o) {
        return getSetsLabel();
    }

    @Override
    public ImageDescriptor getImageDescriptor(Object object) {
        return null;
    }

    @Override
    public Object getParent(Object o) {
        return null;
    }

    public CEObjectSet getObjectSet(String name) {
        // Returns the first set whose name matches exactly, or null.
        for (CEObjectSet set : sets) {
            if (set.getName().equals(name))
                return set;
        }
        return null;
    }

    public static interface ICEObjectSetsChangedListener {
        void objectSetsChanged(CEModel model);
    }

    public void addObjectSetsChangedListener(ICEObjectSetsChangedListener newListener) {
        objectSetsChangedListeners.add(newListener);
    }

    public void removeObjectSetsChangedListener(ICEObjectSetsChangedListener exListener) {
        objectSetsChangedListeners.remove(exListener);
    }

    public void fireObjectSetChanged(CEModel model) {
        // Listeners run synchronously on the calling thread, in the ListenerList's order.
        objectSetsChangedListeners.forEach(l -> l.objectSetsChanged(model));
    }
}
