package com.talmetra.cemodel;

import java.util.Collection;

import org.eclipse.jface.operation.IRunnableWithProgress;

public interface ICEAlgorithm<AT extends ICEAlgoAttributes> extends IRunnableWithProgress
{
	/**
	 * Runs before {@link ICEAlgorithm#run(IProgressMonitor)}
	 * 
	 * @param model
	 */
	void init(CEModel model);

	/**
	 * Runs after the wizard is canceled or finished
	 */
	void dispose();

	/**
	 * Loads parameters set in wizard to the algorithm object
	 * 
	 * @param objects
	 *           objects for which the algorithm will run, e.g. shapes or seed shapes
	 */
	void loadParams(Collection<?> objects, AT attributes);

	/**
	 * Run model operations that must be executed in the main UI thread, after the
	 * dialog that runs the algorithm is closed via {@link #run(IProgressMonitor)}
	 */
	void finish();

	/**
	 * Returns the user-visible operation name, shown in wizard title.
	 * 
	 * @return the name of the operations
	 */
	public String getName();

}
