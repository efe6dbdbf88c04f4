/*
 * Static dispatchers for attribute-related undoable operations: COMMIT registers the call with
 * OperationManager, while REDO and UNDO apply the stored redo or undo data to the model.
 * changeAttributes keeps the last committed operation in a shared static field, so
 * replaceLastOperationChangeAttributes can swap one of its stored parameters until
 * endInteractiveChange clears it. applyAttributes replaces model attribute values and then fires
 * one property-change event per container.
 */
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IAttributeSourceProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import org.corebounce.adapters.ChangeCore.Change;
import org.corebounce.collections.IdentityHashMap;
import org.corebounce.operations.Operation;
import org.corebounce.operations.OperationManager;

public final class AttributeOperations {

	public static void addAttributes(
		OperationManager.OP op, CEModel model, final CEObjectAttributeMap undoAttributes, final CEObjectAttributeMap redoAttributes)
	{
		switch (op) {
		case COMMIT:
			OperationManager.execute(null, model, undoAttributes, redoAttributes);
			break;
		case REDO:
			applyAttributes(model, redoAttributes);
			break;
		case UNDO:
			applyAttributes(model, undoAttributes);
			break;
		}
	}

	public static void removeAttributes(
		OperationManager.OP op, CEModel model, final CEObjectAttributeMap undoAttributes, final CEObjectAttributeMap redoAttributes)
	{
		switch (op) {
		case COMMIT:
			OperationManager.execute(null, model, undoAttributes, redoAttributes);
			break;
		case REDO:
			applyAttributes(model, redoAttributes);
			break;
		case UNDO:
			applyAttributes(model, undoAttributes);
			break;
		}
	}

	/**
	 * Shared by all models; set only by a changeAttributes COMMIT.
	 */
	private static Operation lastOp;

	public static void changeAttributes(
		OperationManager.OP op, CEModel model, final CEObjectAttributeMap undoAttributes,
		final CEObjectAttributeMap redoAttributes, String name)
	{
		switch (op) {
		case COMMIT:
			lastOp = OperationManager.execute(null, name, model, undoAttributes, redoAttributes, name);
			break;
		case REDO:
			applyAttributes(model, redoAttributes);
			break;
		case UNDO:
			applyAttributes(model, undoAttributes);
			break;
		}
	}

	public static void replaceLastOperationChangeAttributes(CEObjectAttributeMap replaceWith)
	{
		if (lastOp != null) {
			// Overwrites the stored parameter second from the end of the last operation's
			// parameter array.
			lastOp.getParams()[lastOp.getParams().length - 2] = replaceWith;
		}
	}

	public static void endInteractiveChange()
	{
		lastOp = null;
	}

	public static Operation getOperation()
	{
		return lastOp;
	}

	public static String getChangeAttrOpName(String attrName)
	{
		// Keeps the text after the last '/' or ';'. For "a/b;c" the ';' is at index 3, giving "c";
		// with neither present idx is -1 and the whole name is used.
		final int idx = Math.max(attrName.lastIndexOf('/'), attrName.lastIndexOf(';'));
		final String attrShortName = attrName.substring(idx + 1, attrName.length());
		return I18N.attrName_CHANGE.value(attrShortName);
	}

	public static void applyAttributes(final CEModel model, final CEObjectAttributeMap attrs)
	{
		final IAttributeObject[] objs = attrs.getObjects(model);

		final CEObjectAttributeMap modAttrs = model.getAttributeMap();

		final Map<Object, List<IAttributeObject>> modMap = new IdentityHashMap<Object, List<IAttributeObject>>();

		// Compaction is switched off for the replace and restored in finally, even if an event
		// listener throws.
		final boolean oldCompact = modAttrs.setAllowCompact(false);
		try {
			CEObjectAttributeMap.replace(attrs, modAttrs);

			// Groups objects by container so each container gets a single event listing all its
			// changed objects.
			for (IAttributeObject obj : objs) {
				List<IAttributeObject> modObjs = modMap.get(obj.getContainer());
				if (modObjs == null) {
					modObjs = new ArrayList<IAttributeObject>();
					modMap.put(obj.getContainer(), modObjs);
				}
				modObjs.add(obj);
			}

			for (Entry<Object, List<IAttributeObject>> e : modMap.entrySet()) {
				model.getChangeCore().change(Change.PROPERTY_CHANGED, e.getKey(), e.getValue());
			}

		} finally {
			modAttrs.setAllowCompact(oldCompact);
		}
	}

	public static void changeSource(
		OperationManager.OP op, CEModel model, final IAttributeSourceProvider[] containers,
		final String srcCtx, final UUID[] undoSrcs, final UUID redoSrc)
	{
		switch (op) {
		case COMMIT:
			OperationManager.execute(null, model, containers, srcCtx, undoSrcs, redoSrc);
			break;
		case REDO:
			for (IAttributeSourceProvider cont : containers) {
				CEModelUtilities.setAttributeSource(cont, srcCtx, redoSrc, model);
			}
			break;
		case UNDO:
			// undoSrcs must be index-aligned with containers and at least as long.
			for (int i = 0; i < containers.length; i++) {
				CEModelUtilities.setAttributeSource(containers[i], srcCtx, undoSrcs[i], model);
			}
			break;
		}
	}

	public static void changeStyle(
		OperationManager.OP op, CEModel model, final IAttributeSourceProvider[] containers,
		final String engineName, final String[] undoValues, final UUID[] undoSources, final String newValue,
		final UUID newSource)
	{
		switch (op) {
		case COMMIT:
			// Unlike the other dispatchers, COMMIT falls through so the new style is applied
			// immediately when the operation is registered.
			OperationManager.execute(null, model, containers, engineName, undoValues, undoSources, newValue, newSource);
			//$FALL-THROUGH$
		case REDO:
			for (IAttributeSourceProvider cont : containers) {
				model.getAttributeMap().putNoUpdate(cont, engineName, newValue);
				CEModelUtilities.setAttributeSource(cont, engineName, newSource, model);
				model.getChangeCore().change(Change.PROPERTY_CHANGED, cont.getContainer(), cont);
			}
			break;
		case UNDO:
			// undoValues and undoSources are read at the same index as containers.
			for (int i = 0; i < containers.length; i++) {
				model.getAttributeMap().putNoUpdate(containers[i], engineName, undoValues[i]);
				CEModelUtilities.setAttributeSource(containers[i], engineName, undoSources[i], model);
				model.getChangeCore().change(Change.PROPERTY_CHANGED, containers[i].getContainer(), containers[i]);
			}
			break;
		}
	}

}
