/*
 * Callback raised when associated objects change; the call carries no details.
 */
package com.talmetra.cemodel;

public interface IAssociatedObjectsChangedListener {
	void associatedObjectsChanged();
}
