// Replacement for outside code (org.corebounce.adapters): adaptable object that can be copied for storing, written from the plug-in's callers.
package org.corebounce.adapters;

import org.corebounce.caf.IAdaptableObject;

public interface IStorableAdaptableObject extends IAdaptableObject {
	IStorableAdaptableObject copy();
}
