// Replacement for outside code (org.corebounce.inspectors): inspector base class that fills a composite with the input fields of an adaptable object, written from the plug-in's callers.
package org.corebounce.inspectors;

import org.corebounce.adapters.IControlCallback;
import org.corebounce.adapters.ObjectAdapterFactory;
import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.Flags;
import org.corebounce.caf.IAdaptableObject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class AdaptableInspector {

	/** Creates a label + input row for every property that is not HIDDEN; subclasses arrange their own. */
	protected void createInputFields(Composite inspector, IAdaptableObject object, IControlCallback callback) {
		int numCols = inspector.getLayout() instanceof GridLayout ? ((GridLayout) inspector.getLayout()).numColumns : 2;
		for (FieldInfo info : object.getFieldInfos()) {
			if (!info.contains(Flags.Flag.HIDDEN)) {
				ObjectAdapterFactory.createInputField(inspector, info.getField(), object, numCols, SWT.DEFAULT, callback);
			}
		}
	}
}
