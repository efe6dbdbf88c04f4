/*
 * Storable, copyable algorithm attributes that can be bound to a JFace wizard dialog; copy narrows
 * its return type.
 */
package com.talmetra.cemodel;

import org.corebounce.adapters.IStorableAdaptableObject;
import org.eclipse.jface.wizard.WizardDialog;

public interface ICEAlgoAttributes extends IStorableAdaptableObject {

	public void setWizardDialog(WizardDialog dialog);

	@Override
	public ICEAlgoAttributes copy();


}
