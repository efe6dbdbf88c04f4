/*
 * Base for algorithm attribute sets: holds a preset key, defaulting to "Defaults", and an optional
 * label that falls back to it. It also keeps a wizard dialog that callers supply. copy casts
 * clone()'s result, while initForLoad and getChildren are empty defaults.
 */
package com.talmetra.cemodel;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.util.ClassUtilities;
import org.eclipse.jface.wizard.WizardDialog;

public abstract class CEAbstractAlgoAttributes extends AdaptableHelper implements ICEAlgoAttributes
{
	private String key = "Defaults";
	private String label;

	protected WizardDialog dialog;

	public final String getKey()
	{
		return key;
	}

	public String getPresetLabel()
	{
		// An unset label reports the key, so a fresh instance shows "Defaults".
		return (label == null) ? getKey() : label;
	}

	public final void setKey(String key)
	{
		this.key = key;
	}

	public void setPresetLabel(String label)
	{
		this.label = label;
	}

	@Override
	public ICEAlgoAttributes copy()
	{
		return (ICEAlgoAttributes) clone();
	}

	public void initForLoad(String cgaWithOutCGAC)
	{
	}

	@Override
	public void setWizardDialog(WizardDialog dialog)
	{
		this.dialog = dialog;
	}

	public Object[] getChildren(Object element)
	{
		// Reports no children through a shared empty array.
		return ClassUtilities.EMPTY_ObjectA;
	}

}
