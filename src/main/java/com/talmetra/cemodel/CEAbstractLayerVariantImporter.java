/*
 * Adds a variant step to layer import. Subclasses build the layers in internalImportLayers, and
 * importLayers then applies a target variant carried in the params to those layers.
 */
package com.talmetra.cemodel;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class CEAbstractLayerVariantImporter extends CEAbstractLayerImporter
{
	public final static String TARGET_VARIANT_KEY = "targetVariant";

	public CEAbstractLayerVariantImporter(String type)
	{
		super(type);
	}

	@Override
	public final List<? extends ICEModelProvider> importLayers(CEModel model, IImportParams params, IProgressMonitor monitor) throws Exception
	{
		// importLayers is final, so every subclass result passes through this step.
		final List<? extends ICEModelProvider> importableLayers = internalImportLayers(model, params, monitor);

		if (params.containsKey(TARGET_VARIANT_KEY))
		{
			Object targetVariant = params.get(TARGET_VARIANT_KEY);
			// A missing key or a non-CEVariant value returns the layers unchanged.
			if (targetVariant instanceof CEVariant)
			{
				applyVariant((CEVariant)targetVariant, importableLayers);
			}
		}

		return importableLayers;
	}

	protected abstract List<? extends ICEModelProvider> internalImportLayers(CEModel model, IImportParams params, IProgressMonitor monitor) throws Exception;

	private void applyVariant(CEVariant targetVar, List<? extends ICEModelProvider> importableLayers)
	{
		// Providers that are not ICEVariantObject are skipped; the rest get the variant's
		// exclusive value.
		for (ICEModelProvider provider: importableLayers)
		{
			if (provider instanceof ICEVariantObject)
			{
				((ICEVariantObject) provider).setVariant(targetVar.getExclusiveValue());
			}
		}
	}
}
