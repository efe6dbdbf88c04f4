/*
 * Keeps a registry of scene models (CEModel) keyed by workspace file, loads them from journal
 * files, saves them back to journal files, and counts how many holders each open model has.
 * getDocument, getEmptyDocument and setFile add a reference, and closeDocument removes one; when
 * the count reaches zero the model is disposed and its file mapping is dropped. A separate
 * current-model slot decides where 3D-view preferences, cameras, bookmarks and light state come
 * from: the current model's stores when one is set, otherwise the shared Java preference object.
 * Changing the current model swaps the global preference store and notifies listeners on the SWT
 * thread. Loading replays the journal's checkpoint transaction to rebuild the model and then
 * queues the model's version warnings for the UI thread.
 */
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.MarkerLogContext;
import com.talmetra.cejournal.Buffers;
import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.CETransaction;
import com.talmetra.cejournal.CETransactionException;
import com.talmetra.cemodel.environment.CEPanoramaLayer;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.cityengine.version.Version;
import com.talmetra.lang.cga.CEProjectFolders;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.corebounce.io.IOUtilities;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.preferences.C3DJavaPreferences;
import org.corebounce.lib3d2.preferences.IC3DPreferencesCallback;
import org.corebounce.lib3d2.preferences.PreferenceConstants;
import org.corebounce.lib3d2.preferences.View3DBookmarksPage;
import org.corebounce.lib3d2.preferences.View3DCamerasPage;
import org.corebounce.lib3d2.preferences.View3DLightPage;
import org.corebounce.lib3d2.preferences.View3DPreferencePage;
import org.corebounce.lib3d2.state.C3DBookmarks;
import org.corebounce.lib3d2.state.C3DCameraState;
import org.corebounce.lib3d2.state.C3DCameraStates;
import org.corebounce.lib3d2.state.C3DCameras;
import org.corebounce.lib3d2.state.C3DLightState;
import org.corebounce.rcp.ColorRegistry;
import org.corebounce.rcp.ISingleton;
import org.corebounce.rcp.Log;
import org.corebounce.rcp.preferences.GlobalPreferencePage;
import org.corebounce.threads.EXE;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.ui.FileSaveDialogs;
import org.corebounce.ui.GuardedRunnable;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.preferences.PreferencesUtilities;
import org.corebounce.util.BufferUtilities;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.commands.common.EventManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;

@SuppressWarnings("deprecation")
public class CEModelProvider extends EventManager implements IC3DPreferencesCallback, ISingleton {
	
	public static final String CEJ_WITH_DOT	= ".cej";
	public static final String CEJ 			= "cej";

	private static final Log log = Activator.getDefault().log;
	
	/**
	 * Names of stores inside a model. The CE_KEY store holds the saved program version under
	 * CE_KEY_FULL_VERSION, and the CE_GLOBAL_FLAGS store becomes the global preference page's
	 * store while the model is current.
	 */
	public static final String CE_KEY							= "__CityEngine__";
	public static final String CE_GLOBAL_FLAGS 					= "__CityEngineGlobal__";
	public static final String CE_KEY_FULL_VERSION 				= "__FULL_VERSION__";
	/**
	 * In this store each key is a version prefix and its value is the warning text that CEJWarning
	 * shows when the running version starts with that prefix.
	 */
	private static final String CE_KEY_WARNINGS 				= "__WARNINGS__";
	
	/**
	 * Default values that fireCurrentModelChanged installs in the global flags store of each model
	 * that becomes current.
	 */
	public static final float   OCCLUSION_NEIGHBORHOOD_DISTANCE = 1.0f;
	public static final String  PF_OCCLUSION_NEIGHBORHOOD_DISTANCE = "neighborhoodDistance";
	
	public static final float   CONTEXT_NEIGHBORHOOD_DISTANCE 	= 0.0f;
	public static final String  PF_CONTEXT_NEIGHBORHOOD_DISTANCE = "neighborhoodDistanceContext";
	
	/**
	 * Stamps the running version and the warning table into the new model, then hides panorama
	 * layers if a dark theme is active.
	 */
	public static CEModel newCEModel(String name) {
		CEModel doc = new CEModel(name);
		CEModelProvider.setSavedVersion(doc);
		CEModelProvider.setWarnings(doc);
		initPanorama(doc);
		return doc;
	}
	
	/**
	 * Maps each file to its model. getFile finds a model's file by a linear scan and returns the
	 * first matching key.
	 */
	private ListenerList<ICEActiveCEModelChangeListener> modelChangeListeners = new ListenerList<>();
	private HashMap<IFile,CEModel> file2model = new HashMap<>();
	/**
	 * Counts the registering calls for each model minus its closeDocument calls. A model with no
	 * entry here is unknown to closeDocument.
	 */
	private HashMap<CEModel,Integer> model2refcnt = new HashMap<>();
	/**
	 * Atomic so that setCurrentModel gets the previous model back from the same swap and can pass
	 * it to listeners.
	 */
	private AtomicReference<CEModel> currentModel = new AtomicReference<>();
	
	/**
	 * Fallback source for every preference getter while no current model is set.
	 */
	private C3DJavaPreferences javaPrefs = C3DJavaPreferences.get("ceModel");
	
	public CEModelProvider() {
	}
	
	/**
	 * Returns null if the model is not registered, for example after closeDocument has removed it.
	 */
	public IFile getFile(CEModel doc) {
		for (IFile f : file2model.keySet()) if (file2model.get(f) == doc) return f;
		return null;
	}

	/**
	 * Reuses the cached model if the file is already loaded; either way one reference is added, so
	 * each call needs a matching closeDocument. If loading throws, nothing is cached or counted.
	 */
	public CEModel getDocument(IFile f, IProgressMonitor monitor) throws CETransactionException, IOException {
		CEModel doc = file2model.get(f);
		if (doc == null) {
			doc = loadFromResource(f, monitor);
			file2model.put(f, doc);
		}
		incRefcount(doc);
		return doc;
	}
	
	/**
	 * Like getDocument, but builds a fresh model named after the file instead of reading it. An
	 * existing mapping for the file is returned as is, and setDeserialized runs in both cases.
	 */
	public CEModel getEmptyDocument(IFile f) {
		CEModel doc = file2model.get(f);
		if (doc == null) {
			doc = newCEModel(f.getName());
			file2model.put(f, doc);
		}
		
		incRefcount(doc);
		doc.setDeserialized();
		return doc;
	}
	
	private static CEModel loadFromResource(IResource resource, IProgressMonitor monitor) throws IOException, CETransactionException {
		final CEModel doc = loadFromFile(WorkspaceResources.toFile(resource), monitor);
		
		try {
			// If the stored capture path points to nothing on disk, it is reset to the project's
			// images folder. Any exception here is swallowed so it cannot fail the load.
			if (!new File(FileSaveDialogs.getPathPreference("view3d.capture.path")).exists()) { //$NON-NLS-1$
				FileSaveDialogs.setPathPreference("view3d.capture.path", CEProjectFolders.getFSFolder(CEFolder.IMAGES, resource, false).getAbsolutePath());
			}
		} catch (Exception e) {
		}
		
		return doc;
	}
	
	public static CEModel loadFromFile(File file, IProgressMonitor monitor) throws IOException, CETransactionException {
		// Five progress units: four for parsing the journal and one for running its transaction.
		final SubMonitor subMonitor = SubMonitor.convert(monitor, 5);
		
		
		MappedByteBuffer buffer = null;
		
		final RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
		final FileChannel fileChannel = randomAccessFile.getChannel();
		
		final CEModel doc;
		try {
			// The whole file is mapped read-only. The journal reads from this mapping, so all
			// parsing must finish before the finally block unmaps it.
			buffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, file.length());
			CEJournal journal = new CEJournal(buffer, subMonitor.newChild(4), file.getName(), ClassUtilities.EMPTY_ObjectA); //$NON-NLS-1$
			// The model is the result of executing the first transaction of the journal's current
			// checkpoint, cast to CEModel.
			doc = (CEModel)journal.currentCheckPoint().get(0).executeAndDispose(journal, subMonitor.newChild(1));
			doc.setMajor(journal.getMajor());
			doc.setMinor(journal.getMinor());
			doc.postDeserialized(journal, monitor);
			
			// Warnings are queued asynchronously on the SWT thread, so loading does not wait for a
			// dialog.
			ExecDomain.SWT.schedule(new CEJWarning(doc), Exec.ASYNC);
		} finally {
			fileChannel.close();
			randomAccessFile.close();
			// The strong reference is cleared and only a weak one is handed to forceUnmap, so the
			// mapping can be released and does not keep the file tied up after loading.
			final WeakReference<ByteBuffer> clean = new WeakReference<ByteBuffer>(buffer); buffer = null;
			BufferUtilities.forceUnmap(file, clean);
		}
		
		// Reached only if loading succeeded. If an exception escapes, neither setDeserialized nor
		// monitor.done runs.
		doc.setDeserialized();
		
		if (monitor != null)
			monitor.done();
		return doc;
	}
	
	/**
	 * Writes to a temporary file next to the target, then replaces the target with it, so a failed
	 * write leaves the existing scene untouched. The journal is always written as version 10.1. A
	 * disposed model is skipped with only a warning.
	 */
	private void storeToResource(IResource resource, CEModel doc) throws CETransactionException, IOException, CoreException {
		if (doc.isDisposed()) {
			log.warning("Trying to save disposed scene (" + resource.getName() + "). Ignored."); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}

		CEModelProvider.setSavedVersion(doc);
		CEModelProvider.setWarnings(doc);
		new IOException("Write Error"); //$NON-NLS-1$
		final File file = WorkspaceResources.toFile(resource);

		File tempFile = new File(file.getAbsoluteFile() + ".tmp"); //$NON-NLS-1$
		tempFile = IOUtilities.incrementFileName(tempFile);

		final OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(
				tempFile));
		// Any throwable is held until the stream is closed, then rethrown as one of the declared
		// types. Types outside those are wrapped in an IOException.
		Throwable throwable = null;
		try {
			final CEJournal jou = new CEJournal(outputStream);
			jou.setMajor(10);
			jou.setMinor(1);
			jou.add(new CETransaction(jou, doc));
			jou.write(null);
		} catch (Throwable t) {
			throwable = t;
		} finally {
			outputStream.close();
		}
		
		if (throwable == null) {
			// Between the delete and the rename no scene file exists. If the rename fails, the
			// temporary file stays on disk.
			if (file.exists() && !file.delete())
				throw new IOException("Could not delete the existing scene file!"); //$NON-NLS-1$
			if (!tempFile.renameTo(file))
				throw new IOException("Could not rename the temporary scene file!"); //$NON-NLS-1$
			
			// The model is marked saved only after the rename succeeds, and the workspace is
			// refreshed synchronously so it sees the new file.
			doc.setSaved();
			WorkspaceResources.refresh(resource, Exec.SYNC);
		} else {
			if (throwable instanceof CETransactionException)
				throw (CETransactionException)throwable;
			if (throwable instanceof CoreException)
				throw (CoreException)throwable;
			else if (throwable instanceof IOException)
				throw (IOException)throwable;
			else {
				throw new IOException("Write error.", throwable); //$NON-NLS-1$
			}
		}
	}
	
	public static void setSavedVersion(CEModel doc) {
		// The four-character "@@@@" prefix is stripped again by getSavedVersionString; for
		// example, "@@@@10.1" is read back as "10.1".
		doc.getStore(CE_KEY).setValue(CE_KEY_FULL_VERSION, "@@@@" + Version.getFullVersionString()); //$NON-NLS-1$
	}
	
	public static void setWarnings(CEModel doc) {
		// Version.CEJ_WARNINGS is read as flat pairs: an even index holds the version prefix and
		// the next index holds its message. The array length must be even.
		for (int i = 0; i < Version.CEJ_WARNINGS.length; i += 2)
			doc.getStore(CE_KEY_WARNINGS).setValue(Version.CEJ_WARNINGS[i], Version.CEJ_WARNINGS[i + 1]);
	}
	
	public String getSavedVersionString(CEModel doc) {
		String str = doc.getStore(CE_KEY).getString(CE_KEY_FULL_VERSION);
		// A null value or one shorter than four characters yields "N/A". A value of exactly four
		// characters yields an empty string.
		return str != null && str.length() >= 4 ? str.substring(4) : "N/A"; //$NON-NLS-1$
	}
	
	public Version.CEVersion getSavedVersion(CEModel doc) {
		return new Version.CEVersion(getSavedVersionString(doc));
	}

	public boolean isOlderThan(CEModel doc, int major, int minor) {
		// True when the saved version sorts before major.minor; for example, a scene saved as 10.0
		// checked against (10, 1) is older.
		if (getSavedVersion(doc).compareTo(new Version.CEVersion(major, minor)) < 0)
			return true;
		return false;
	}
	
	public boolean isNewerThanOrEqual(CEModel doc, int major, int minor) {
		return !isOlderThan(doc, major, minor);
	}	
	
	public void storeDocument(IFile file, CEModel model)
			throws CETransactionException, IOException, CoreException {
		// Rebinds the model to the new file, or registers it with a new reference, before writing.
		setFile(model, file);
		storeToResource(file, model);
	}
	
	public void storeDocument(CEModel model)
	throws CETransactionException, IOException, CoreException {
		// Writes the model to every file mapped to it. If the model is not registered, nothing is
		// written.
		for (IResource r : file2model.keySet()) {
			if (file2model.get(r) == model) {
				storeToResource(r, model);
			}
		}
	}
	
	public void setFile(CEModel model, IFile file) {
		// For a model already counted, its first file mapping is moved to the new file without
		// changing the count, and returning right after the removal ends the iteration. A counted
		// model with no mapping is left unchanged. An uncounted model is registered and gets one
		// reference.
		if (model2refcnt.containsKey(model)) {
			for (IResource r : file2model.keySet()) {
				if (file2model.get(r) == model) {
					file2model.remove(r);
					file2model.put(file, model);
					return;
				}
			}
			
			return;
		}
		
		file2model.put(file, model);
		incRefcount(model);
	}

	public synchronized void closeDocument(CEModel doc) {
		Integer cnt = model2refcnt.get(doc);
		if (cnt == null)
			throw new IllegalArgumentException("Unknwon model");
		// A missing model throws. At zero, the marker clearing, removal, disposal and current-slot
		// reset all happen at the first file entry found for the model.
		cnt--;
		if (cnt < 0)
			throw new IllegalArgumentException("Model already closed");
		if (cnt == 0) {
			// Iterates over a copy of the keys because entries are removed inside the loop.
			for (IResource r : file2model.keySet().toArray(new IResource[file2model.size()])) {
				if (file2model.get(r) == doc) {
					MarkerLogContext.clearMarkers(r);
					file2model.remove(r);
					model2refcnt.remove(doc);
					doc.dispose();
					// Clears the slot only if this model is still current, and does so without
					// notifying listeners.
					currentModel.compareAndSet(doc, null);
					break;
				}
			}
		} else {
			model2refcnt.put(doc, cnt);
		}
	}

	// interface ISingleton
	private static CEModelProvider singleton;
	
	@SuppressWarnings("null")
	public static synchronized CEModelProvider getDefault() {
		if (singleton == null)
			singleton = new CEModelProvider();
		return singleton;		
	}
	
	// current model holder
	public boolean hasCurrentModel() {
		if (getCurrentModel() != null)
			return true;
		return false;
	}
	
	public CEModel getCurrentModel() {
		CEModel res = currentModel.get();
		// A disposed model counts as absent, although the slot itself is not cleared.
		if (res != null && res.isDisposed())
			res = null;
		return res;
	}

	/**
	 * Listeners fire only when the model's identity changes. Off the SWT thread the event runs
	 * synchronously on the SWT thread, so the caller waits for all listeners.
	 */
	public void setCurrentModel(final CEModel newModel) {
		final CEModel oldModel = currentModel.getAndSet(newModel);
		if (newModel != oldModel) {
			if (!EXE.isSWTThread())
				ExecDomain.SWT.schedule(new GuardedRunnable() {
					public void runGuarded() {
						fireCurrentModelChanged(oldModel, newModel);
					}
				}, Exec.SYNC);
			else
				fireCurrentModelChanged(oldModel, newModel);
		}
	}
	
	// IC3DPreferencesCallback
	public void addPropertyChangeListener(IPropertyChangeListener l) {
		javaPrefs.addPropertyChangeListener(l);
	}

	public void removePropertyChangeListener(IPropertyChangeListener l) {
		javaPrefs.removePropertyChangeListener(l);
	}

	/**
	 * Reads the current model's UI state when a current model with a UI exists, otherwise falls
	 * back to javaPrefs. These getters read the slot directly, so a disposed current model still
	 * counts here.
	 */
	public synchronized C3DBookmarks getBookmarks() {
		return currentModel.get() == null ? javaPrefs.getBookmarks() :
			currentModel.get().getUI() != null ? currentModel.get().getUI().getBookmarks() : javaPrefs.getBookmarks();
	}

	public synchronized C3DCameras getCameras() {
		return currentModel.get() == null ? javaPrefs.getCameras() :
			currentModel.get().getUI() != null ? currentModel.get().getUI().getCameras() : javaPrefs.getCameras();
	}

	public synchronized C3DLightState getLightState() {
		return currentModel.get() == null ? javaPrefs.getLightState() :
			currentModel.get().getUI() != null ? currentModel.get().getUI().getLightState() : javaPrefs.getLightState();
	}

	public synchronized IPreferenceStore getStore() {
		if (currentModel.get() == null)
			return javaPrefs.getStore();
		
		// A line width of 0.0 means the "_MODEL_" store is not yet initialized, so
		// PreferenceConstants fills in its values on first access.
		if (PreferencesUtilities.getFloat(currentModel.get().getStore("_MODEL_"), PreferenceConstants.PF_3D_LINE_WIDTH) == 0.0f) {
			PreferenceConstants.initialize(currentModel.get().getStore("_MODEL_"), null, true);
		}
		
		return currentModel.get().getStore("_MODEL_");
	}
	
	@Override
	public synchronized IPreferenceStore getStore(C3DContext context) {
		if (currentModel.get() == null)
			return javaPrefs.getStore(context);
		
		return currentModel.get().getStore(context.getPreferences().getKey());
	}

	public synchronized IPreferenceStore getStore(C3DCameraState state) {
		if (currentModel.get() == null)
			return javaPrefs.getStore(state);
		
		// The store name is the camera-state parent's class name, a slash, and the state's name,
		// as built by getKey(state).
		return currentModel.get().getStore(getKey(state));
	}

	public synchronized IPreferenceStore getStore(C3DCameraStates<?> states) {
		if (currentModel.get() == null)
			return javaPrefs.getStore(states);
		
		// One store per camera-states class, keyed by its class name.
		return currentModel.get().getStore(states.getClass().getName());
	}

	public synchronized IPreferenceStore getStore(View3DPreferencePage view3DPreferencePage) {
		if (currentModel.get() == null)
			return javaPrefs.getStore(view3DPreferencePage);

		return currentModel.get().getStore("_MODEL_");
	}

	public synchronized IPreferenceStore getStore(View3DLightPage view3DLightPage) {
		if (currentModel.get() == null)
			return javaPrefs.getStore(view3DLightPage);
		
		return currentModel.get().getStore("_MODEL_");
	}

	public synchronized IPreferenceStore getStore(View3DCamerasPage view3DCamerasPage) {
		// Resolved through the current cameras or bookmarks object, so the page's store follows
		// the current model.
		return getStore((C3DCameraStates<?>)getCameras());
	}

	public synchronized IPreferenceStore getStore(View3DBookmarksPage view3DBookmarksPage) {
		return getStore((C3DCameraStates<?>)getBookmarks());
	}

	public synchronized IPreferenceStore getStore(C3DLightState state) {
		if (currentModel.get() == null)
			return javaPrefs.getStore(state);
		
		return currentModel.get().getStore("_MODEL_");
	}
	
	public synchronized void loadViewSettings(C3DContext view) {
		// With a current model, view settings go through C3DContext's internal routines instead of
		// javaPrefs.
		if (currentModel.get() == null)
			javaPrefs.loadViewSettings(view);
		else
			C3DContext.loadViewSettingsInternal(view);
	}

	public synchronized void storeViewSettings(C3DContext view) {
		if (currentModel.get() == null)
			javaPrefs.storeViewSettings(view);
		else
			C3DContext.storeViewSettingsInternal(view);
	}

	public synchronized void firePropertyChangeEvent(PropertyChangeEvent event) {
		javaPrefs.firePropertyChangeEvent(event);
	}

	public void addActiveCEModelChangedListener(ICEActiveCEModelChangeListener listener) {
		modelChangeListeners.add(listener);
	}

	public void removeActiveCEModelChangedListener(ICEActiveCEModelChangeListener listener) {
		modelChangeListeners.remove(listener);
	}

	/**
	 * Detaches the old model's flags store from the global preference page, attaches the new one
	 * and sets its neighborhood-distance defaults, then tells each listener about both models.
	 */
	private void fireCurrentModelChanged(CEModel oldModel, CEModel newModel) {
		if (oldModel != null)
			GlobalPreferencePage.removeStore(oldModel.getStore(CEModelProvider.CE_GLOBAL_FLAGS));

		if (newModel != null) {
			CEModelPreferenceStore store = newModel.getStore(CEModelProvider.CE_GLOBAL_FLAGS);
			GlobalPreferencePage.setAlternateStore(store);
			
			store.setDefault(CEModelProvider.PF_OCCLUSION_NEIGHBORHOOD_DISTANCE, CEModelProvider.OCCLUSION_NEIGHBORHOOD_DISTANCE);
			store.setDefault(CEModelProvider.PF_CONTEXT_NEIGHBORHOOD_DISTANCE, CEModelProvider.CONTEXT_NEIGHBORHOOD_DISTANCE);
		}
		modelChangeListeners.forEach((l)->l.activeModelChanged(oldModel, newModel));
	}
	
	private void incRefcount(CEModel doc) {
		Integer cnt = model2refcnt.get(doc);
		// A missing entry counts as zero, so the first call stores 1.
		if (cnt == null)
			cnt = 0;
		model2refcnt.put(doc, cnt + 1);
	}	

	private String getKey(C3DCameraState cameraState) {
		synchronized (this) {
			// Both checks throw NullPointerException, with a message naming the value that was
			// null.
			if (cameraState == null) throw new NullPointerException("cameraState == null"); //$NON-NLS-1$
			if (cameraState.getParent() == null) throw new NullPointerException("cameraState.parent == null"); //$NON-NLS-1$
			return cameraState.getParent().getClass().getName() + '/' + cameraState.getName();
		}
	}	
	
	@Override
	public String getKey() {
		if (currentModel.get() == null)
			return "nocemodel"; //$NON-NLS-1$
		
		IFile f = getFile(currentModel.get());
		if (f == null)
			return "cemodel"; //$NON-NLS-1$
		
		return TextUtilities.toString(f.getFullPath());
	}
	
	/**
	 * Reads the first 12 bytes and lets CEJournal decode them into major and minor. A shorter file
	 * or any failure returns {0, 0}.
	 */
	public static int[] readVersion(File f) {
		int[] version = new int[2];
		RandomAccessFile r = null;
		try {
			r = new RandomAccessFile(f, "r"); //$NON-NLS-1$
			FileChannel fc = r.getChannel();
			ByteBuffer buf = ByteBuffer.allocate(12);
			if (fc.read(buf) == 12) {
				buf.position(0);
				version = CEJournal.readVersion(new Buffers(buf));
			}
			fc.close();
		} catch (Throwable t) {
		} finally {
			try {
				if (r != null) r.close();
			} catch (IOException e) {
			}
		}
		return version;
	}

	public void setCurrentModelNoUpdate(CEModel newDoc) {
		// Allowed only on instances other than the default one; it sets the slot with no events
		// and no preference-store swap.
		if (getDefault() == this) 
			throw new IllegalStateException("For default CEModel use setCurrentModel to synchronize Preferences");
		
		currentModel.set(newDoc);
	}

	private static void initPanorama(CEModel doc) {
		if (ColorRegistry.isDarkTheme()) {
			// Under a dark theme every panorama layer of the model is hidden.
			doc.getTypedLayers(CEPanoramaLayer.class).stream().forEach((l)->{l.setVisible(false);});
		}
	}
	
	
	/**
	 * On the UI thread, shows one warning dialog for each warning key that is a prefix of the
	 * running version string, so several matching keys give several dialogs.
	 */
	private static class CEJWarning extends GuardedRunnable {
		private final CEModel doc;
		
		CEJWarning(CEModel doc) {
			this.doc = doc;
		}

		public void runGuarded() {
			for (String version : doc.getStore(CE_KEY_WARNINGS).keySet()) {
				if (Version.getVersionString().startsWith(version))
					MessageDialog.open(MessageDialog.WARNING, WorkbenchUtilities.getActiveShell(true),
                            I18N.LOADING_SCENE.value(), doc.getStore(CE_KEY_WARNINGS).getString(version),
							SWT.NONE);
			}
		}
	}
	
}
