/*
 * Forwards add, remove, update and clear requests for 3D objects to the context of every render
 * host attached to a scene. The CEModel overloads resolve the scene through the model's UI and
 * delegate to the scene overloads, which do nothing when the scene is null.
 */
package com.talmetra.cemodel;

import java.util.Collection;

import org.corebounce.lib3d2.C3DScene;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.IC3DRenderHost;

public class VisibilityUtilities {

    public static void add(CEModel model, Iterable<? extends IC3DObject> entities) {
        add(getScene(model), entities);
    }

    public static void remove(CEModel model, Iterable<? extends IC3DObject> entities) {
        remove(getScene(model), entities);
    }

    /**
     * Takes a Collection yet delegates to the scene overload, which accepts any Iterable.
     */
    public static void update(CEModel model, Collection<? extends IC3DObject> entities) {
        update(getScene(model), entities);
    }

    public static void removeAll(CEModel model) {
        removeAll(getScene(model));
    }

    public static void updateAll(CEModel model) {
        updateAll(getScene(model));
    }

    public static void add(C3DScene scene, Iterable<? extends IC3DObject> entities) {
        if (scene != null) {
            for (final IC3DRenderHost renderHost : scene.getAttachedRenderHosts()) {
                renderHost.getC3DContext().addObjects(entities);
            }
        }
    }

    public static void remove(C3DScene scene, Iterable<? extends IC3DObject> entities) {
        if (scene != null) {
            for (final IC3DRenderHost renderHost : scene.getAttachedRenderHosts()) {
                renderHost.getC3DContext().removeObjects(entities);
            }
        }
    }

    public static void update(C3DScene scene, Iterable<? extends IC3DObject> entities) {
        if (scene != null) {
            for (final IC3DRenderHost renderHost : scene.getAttachedRenderHosts()) {
                renderHost.getC3DContext().updateObjects(entities);
            }
        }
    }

    /**
     * Calls clearObjects on each attached host's context instead of removing a given set of
     * objects.
     */
    public static void removeAll(C3DScene scene) {
        if (scene != null) {
            for (final IC3DRenderHost renderHost : scene.getAttachedRenderHosts()) {
                renderHost.getC3DContext().clearObjects();
            }
        }
    }

    /**
     * Calls the argument-free updateObjects on each host rather than naming specific objects.
     */
    public static void updateAll(C3DScene scene) {
        if (scene != null) {
            for (final IC3DRenderHost renderHost : scene.getAttachedRenderHosts()) {
                renderHost.getC3DContext().updateObjects();
            }
        }
    }

    /**
     * Returns null when the model has no UI; the scene overloads then skip all work instead of
     * failing.
     */
    private static C3DScene getScene(CEModel model) {
        final ICEModelUI modelUI = model.getUI();
        if (modelUI == null) {
            return null;
        }
        return modelUI.getScene();
    }
}
