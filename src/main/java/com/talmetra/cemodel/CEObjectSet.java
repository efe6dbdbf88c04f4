package com.talmetra.cemodel;

import java.util.List;

import org.corebounce.swt.ImageRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

public abstract class CEObjectSet implements IWorkbenchAdapter {
    protected final CEModel model;
    String name;
    private CEObjectSets parent;

    public CEObjectSet(CEModel model, String name) {
        this.model = model;
        this.name = name;
    }

    public void setParent(CEObjectSets objectSets) {
        this.parent = objectSets;
    }

    /** the objects of this set; null by default
     *
     * @return objects */
    public List<ICELayerObject> getObjects() {
        return null;
    }

    /** the objects directly in layers; null by default */
    public List<ICELayerObject> getLayerObjects() {
        return null;
    }

    /** remove the object from this set; does nothing by default */
    public void remove(ICELayerObject layerObject) {
    }

    public String getName() {
        return name;
    }

    /** store the object set */
    abstract void store();

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CEObjectSet && ((CEObjectSet) obj).getName().equals(getName()))
            return true;
        return false;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    /** remove the stored set */
    public abstract void remove();

    @Override
    public String getLabel(Object o) {
        return ((CEObjectSet) o).getName();
    }

    @Override
    public ImageDescriptor getImageDescriptor(Object object) {
        return ImageRegistry.getPluginImageDescriptor(Activator.ID, "/icons/object_set.png");
    }

    @Override
    public Object getParent(Object o) {
        return parent;
    }
}
