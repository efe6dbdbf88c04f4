/*
 * Central scene model: it holds the ordered layer list, the per-object attribute map, named
 * preference stores and a class-keyed data store, and the @CEMember fields are the journal-managed
 * part. Construction runs setup on the SWT thread. init, called directly or from postDeserialized
 * after loading, then binds layers to the model, fixes the origin, converts legacy data, enables
 * shape generation, prefetches attributes and adds any missing environment layers. Lookups by
 * label, UUID and attribute go through lazily filled caches, which layer add/remove and the clear
 * methods reset. Changes reach the change core and model listeners, and dispose marks the model
 * dead by nulling the listener list.
 */
package com.talmetra.cemodel;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.prt.clients.ce.CEClient;
import com.esri.prt.clients.ce.CEClientOcclusion;
import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.ICGAControl;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.WSResolveMap;
import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.CEOperation;
import com.talmetra.cejournal.CETransactionException;
import com.talmetra.cejournal.ICEContainer;
import com.talmetra.cejournal.ILegacyHandler;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cejournal.annotation.CEMember;
import com.talmetra.cemodel.attributes.AttributeStore2;
import com.talmetra.cemodel.environment.CEDebugLayer;
import com.talmetra.cemodel.environment.CELightLayer;
import com.talmetra.cemodel.environment.CEPanoramaLayer;
import com.talmetra.cemodel.guides.CEGuideLayer;
import com.talmetra.coords.CoordSys;
import com.talmetra.coords.CoordSysFactory;
import com.talmetra.coords.ui.CoordSysDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.adapters.IAdaptableObjectStore;
import org.corebounce.caf.IAdaptableObject;
import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IdentityHashMap;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.collections.StringHashMap;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DObjectSet;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.IC3DObjectSetProvider;
import org.corebounce.lib3d2.IC3DTerrain;
import org.corebounce.lib3d2.preferences.PreferenceConstants;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.lib3d2.trans.IC3DOriginProvider;
import org.corebounce.lib3d2.trans.IC3DRelocatable;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager;
import org.corebounce.rcp.IDisposable;
import org.corebounce.rcp.Log;
import org.corebounce.threads.EXE;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.ui.GuardedRunnable;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.preferences.PreferencesUtilities;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.MemoryTrackerObject;
import org.corebounce.util.TextUtilities;
import org.corebounce.util.Version;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.model.IWorkbenchAdapter;

@CEContainer
public final class CEModel extends MemoryTrackerObject implements ICEContainer, IAdaptableObjectStore, IUndoContext,
		ILegacyHandler, IDisposable, IC3DOriginProvider, IC3DRelocatable, IC3DObjectSetProvider {
	static {
		// Runs once when the class loads, so the operation manager has a factory for this model
		// type before any instance exists.
		OperationManager.setOperationFactory(CEModel.class, new CEModelOperationFactory());
	}

	final static boolean DBG = false;
	static final Log log = Activator.getDefault().log;

	public final static String CE_EDITOR_ID = "com.talmetra.cityengine.editors.editor.cEModel";

	/**
	 * Set to null by dispose; every fire and add/remove method checks for null first, and
	 * isDisposed relies on this.
	 */
	private ListenerList<ICEModelListener> modelListeners = new ListenerList<>();

	/**
	 * Cache for findAttributeLayers, keyed by backend type plus optional ":attr". clearLayerCaches
	 * empties it whenever a layer is added or removed.
	 */
	private Map<String, List<CELayer>> attr2layer = new HashMap<>();
	private CESelectionProvider selectionProvider;

	private ICEModelUI ui;

	public final static String MODEL_ORIGIN = "modelOrigin";
	public final static String SCENE_CS = "sceneCS";  // preference key of the scene coordinate system

	public final static String MODEL_STORE = "_MODEL_";

	public final static String USE_HANDLES = "useHandles";
	public final static String HANDLE_TOOL_ID = "handleTool";
	public static final String USE_TRANSIENT_SHAPES = "useTransientShapes";
	private static final String DEFAULT_NODE_TYPE = "Crossing";

	private final static String KEY_SELECTION_SETS = "Selection Sets";
	private final static String KEY_CUSTOM_REFERENCE_SYSTEMS = "Custom Reference Systems";

	/**
	 * Shared by all models; stays null until setCGAControl is called.
	 */
	private static ICGAControl<CEModel> cgaControl;

	/**
	 * Filled lazily by the dialog in getSceneCS(CoordSys), by setSceneCS, or from the stored PROJ4
	 * string in getStoredSceneCS.
	 */
	private CoordSys sceneCS;

	@CEMember
	private HashMap<String, CEModelPreferenceStore> stores = new HashMap<>();
	@CEMember
	List<CELayer> layers = new ArrayList<>();
	@CEMember
	@Deprecated
	Map<UUID, UUID> parentMap = new HashMap<>();
	@CEMember
	@Deprecated
	private Map<UUID, CEObjectAttributes> attributeMap = new IdentityHashMap<>();   // uuid -> attributes
	@CEMember
	private CEObjectAttributeMap attributes;
	@CEMember
	private Map<String, Map<String, Map<String, Object>>> dataStore = new HashMap<>();
	@CEMember
	@Deprecated
	public int count;

	/**
	 * Filled by init with dropped legacy shape layers that still have saved data; handed out once
	 * by getAndClearRegenerateLayers.
	 */
	List<CEModelLayer> regenerateLayers = new LinkedList<>();
	/**
	 * Holds only parent objects, filled in bulk by insertLayerObjectsIntoCache; emptied by
	 * clearObjectCaches and removeLayer.
	 */
	private final Map<UUID, ICELayerObject> uuid2objectCache = new HashMap<>();
	private final StringHashMap<ICELayerObject> name2objectCache = new StringHashMap<>();
	private C3DOrigin<CEModel> origin = new C3DOrigin<>(this);
    private String name;
    private C3DObjectSet objectSet = new C3DObjectSet();

	/**
	 * Both set at the end of init, so they are null before init has run and again after dispose.
	 */
	CEObjectSets selectionSets;
	CEObjectSets crsSet;

	private ChangeCore<CEModel> changeCore;
	/**
	 * Once set by setDeserialized, invariant() rejects access from threads other than SWT outside
	 * a modal context.
	 */
	private boolean deserialized;
	private boolean postDeserializedRun;
	IProgressMonitor monitor;
	/**
	 * When false, dispose also flushes the client's cache entries. Set by setTransient; cleared by
	 * preSerialize, postDeserialized and setDeserialized.
	 */
	private boolean isTransient;
	private int major;
	private int minor;
	private String defaultNodeType;

	/**
	 * Plain list, separate from modelListeners; fireVisibilityListener skips null entries.
	 */
	private List<IVisibilityListener> visibilityListener = new ArrayList<>();

	private CEVariants variants;


	/**
	 * Runs setup only; the full infrastructure init follows later through postDeserialized.
	 */
	public CEModel(CEJournal journal) {
		setup();
	}

	CEModel(String name) {
		setup();
		this.name = name;
		try {
			init(null);
		} catch (Exception x) {
		}
	}

	/**
	 * Exec.SYNC makes the caller wait, so origin, changeCore and attributes exist when the
	 * constructor returns; later code such as setAttributeMap and getChangeCore depends on that.
	 */
	private void setup() {
		// origin, change core and attribute map are set up on the SWT thread
		ExecDomain.SWT.schedule(new GuardedRunnable() {
			@Override
			public void runGuarded() {
				origin.addRelocatable(CEModel.this);
				changeCore = new ChangeCore<>(CEModel.this);
				attributes = new CEObjectAttributeMap(CEModel.this);
				WorkbenchUtilities.setUndoHistoryLimit(CEModel.this);
			}
		}, Exec.SYNC);
	}

	@Override
	public void init(IProgressMonitor monitor) throws CETransactionException {
		init(null, monitor);
	}

	/**
	 * The whole body runs synchronously on the SWT thread, and the step order matters. The
	 * attribute map is set first, and layers get the model with generators off. The origin is then
	 * derived from layer geometry before variants and generators are turned on. Prefetch collects
	 * live UUIDs that the attribute map keeps. Errors are logged rather than rethrown, but the
	 * selection and CRS sets are still created afterwards.
	 */
	public void init(final CEJournal deserializationState, final IProgressMonitor monitor) throws CETransactionException {
		ExecDomain.SWT.schedule(new GuardedRunnable() {
			@Override
			public void runGuarded() {
				variants = new CEVariants(CEModel.this);
				try {
					// Total work is 10+40+40+10+140 = 240, matching the children below: 40 attr,
					// 10 non-dyn, 10 relocate, 40 variants, 90 dyn, 40 prefetch, 10 legacy.
					final SubMonitor progress = SubMonitor.convert(monitor, 10/* relocate */+ 40/* attr */+ 40/* prefetch */
							+ 10/* legacy */+ 140/* shapes */);

					// Relocation stays blocked while layers are half set up; the finally block
					// re-enables it without attempting a relocation.
					preventRelocate();

					parentMap = new IdentityHashMap<>();

					setAttributeMap(progress.newChild(40, SubMonitor.SUPPRESS_NONE));

					IdentityHashSet<UUID> prefetch = new IdentityHashSet<>();

					removeLegacyShapeLayers();
					setModelOnNonDynLayers(progress.newChild(10, SubMonitor.SUPPRESS_NONE));
					relocateModel(progress.newChild(10, SubMonitor.SUPPRESS_NONE));
					LegacyVariantConverter.convertIfNeeded(CEModel.this,
							deserializationState, progress.newChild(40, SubMonitor.SUPPRESS_NONE));
					setModelOnDynLayers(progress.newChild(90, SubMonitor.SUPPRESS_NONE), deserializationState);
					prefetch(prefetch, progress.newChild(40, SubMonitor.SUPPRESS_NONE));
					getAttributeMap().keep(prefetch);

					handleLegacy(progress.newChild(10, SubMonitor.SUPPRESS_NONE));
					setupEnvLayers();
					patchAttributes();
				} catch (Throwable x) {
					log.severe("Error while initializing scene.", x);
				} finally {
					allowRelocate(false);
				}

				selectionSets = new CEObjectSets(CEModel.this, KEY_SELECTION_SETS, I18N.SELECTION_SET.value(),
					I18N.SELECTION_SET.value(), I18N.SELECTION_SETS.value(), CESelectionSet.class);
				crsSet = new CEObjectSets(CEModel.this, KEY_CUSTOM_REFERENCE_SYSTEMS, I18N.CUSTOM.value(),
					I18N.CUSTOM_REFERENCE_SYSTEM.value(), I18N.CUSTOM_REFERENCE_SYSTEMS.value(), CRSEntry.class);
			}

			// Every CEModelLayer is removed from the layer list. One whose UUID string still has
			// an entry in the data store under CEModelLayer is also queued in regenerateLayers.
			private void removeLegacyShapeLayers() {
				Iterator<CELayer> layerIT = layers.iterator();
				while (layerIT.hasNext()) {
					CELayer layer = layerIT.next();
					if (layer instanceof CEModelLayer) {
						// old shape layer is dropped; remember it if its data has to be regenerated
						if (getData(CEModelLayer.class, layer.getUUIDString()) != null)
							regenerateLayers.add((CEModelLayer) layer);
						layerIT.remove();
					}
				}
			}

			// Turns the generator off on graph layers before setModel, so binding the model does
			// not start shape generation. setModelOnDynLayers turns it back on later.
			private void setModelOnNonDynLayers(SubMonitor progress) {
				// setup model
				progress.setTaskName(I18N.SETTING_MODEL.value());
				progress.setWorkRemaining(layers.size());
				for (CELayer l : layers) {
					// disable CGA generator
					if (l instanceof CEGraphLayer)
						((CEGraphLayer) l).enableGenerator(false);
					l.setModel(CEModel.this);
					SWTUtilities.workedAndRedraw(progress, 1);
				}
			}

			// Re-enables generation only after relocation and variant conversion have run. For a
			// journal-loaded model it turns on transient shapes and sets the default node type to
			// Crossing.
			private void setModelOnDynLayers(SubMonitor progress, CEJournal deserializationState) {
				progress.setTaskName(I18N.CREATING_SHAPES.value());
				List<CEGraphLayer> layers = findLayers(CEGraphLayer.TYPE);
				progress.setWorkRemaining(layers.size());

				CEModelProvider mp = CEModelProvider.getDefault();
				if (deserializationState != null && mp.isNewerThanOrEqual(CEModel.this, 2022, 1))
					setDefaultNodeType(DEFAULT_NODE_TYPE);
				// (re)enable CGA generator
				for (CEGraphLayer l : layers) {
					l.handleLegacyAttributes(mp);
					l.enableGenerator(true);
					SWTUtilities.workedAndRedraw(progress, 1);
				}

				// deserialized models use transient shapes
				if (deserializationState != null) {
					PreferencesUtilities.set(getStore(MODEL_STORE), USE_TRANSIENT_SHAPES, true);
					setDefaultNodeType(DEFAULT_NODE_TYPE);
				}
			}

			// Only used when no origin was stored under MODEL_ORIGIN. The origin then becomes the
			// center of a box over all edge end-node positions and geometry bounds. With edges
			// spanning x 0..100 and z 0..50, the center is (50, y, 25).
			private void relocateModel(SubMonitor progress) {
				if (getOrigin().loadAndBindStore(CEModel.this, MODEL_ORIGIN) == false) {
					C3DBoundingBox bb = new C3DBoundingBox();
					progress.setTaskName(I18N.RELOCATING_MODEL.value());
					progress.setWorkRemaining(layers.size());
					for (CELayer l : layers) {
						for (ICELayerObject obj : l.getLayerObjects()) {
							if (obj instanceof CEGraphEdge) {
								CEGraphEdge edge = (CEGraphEdge) obj;
								bb.add(edge.getNode0().getPosition());
								bb.add(edge.getNode1().getPosition());
							} else if (obj instanceof CEGeometry) {
								CEGeometry geo = (CEGeometry) obj;
								bb.add(geo.getBoundingBox());
							}
						}
						SWTUtilities.workedAndRedraw(progress, 1);
					}
					getOrigin().setOrigin(bb.getCenter(), true);
				}
			}

			// Work is two units per layer, one before and one after its objects. UUIDs are
			// collected for every layer, but field-info prefetch is skipped for layers with more
			// than 100,000 objects.
			private void prefetch(Set<UUID> prefetch, SubMonitor progress) {
				progress.setTaskName(I18N.PREFETCHING_DATA.value());
				progress.setWorkRemaining(layers.size() * 2);
				// collect the UUIDs of all layer objects and prefetch their attributes
				for (CELayer l : layers) {
					// attributes of very large layers are not prefetched
					boolean skipAttrPrefetch = l.getLayerObjectCount() > 100_000;
					SWTUtilities.workedAndRedraw(progress, 1);
					for (ICELayerObject obj : l.getLayerObjects()) {
						prefetch.add(obj.getUUID());
						if (!skipAttrPrefetch && obj instanceof IAdaptableObject)
							((IAdaptableObject) obj).getFieldInfos();
					}
					SWTUtilities.workedAndRedraw(progress, 1);
				}
			}

			// Three independent version checks. Edges and nodes of graph layers get legacy
			// attribute conversion when no version was saved or the version names 2008 to 2011.
			// Derivable names are converted for "N/A", 2008, 2009 or 2010.1. Models older than
			// 2020.0 have an old default object color swapped for the current one.
			private void handleLegacy(SubMonitor progress) {
				CEModelProvider mp = CEModelProvider.getDefault();
				String savedVersionString = mp.getSavedVersionString(CEModel.this);
				if (savedVersionString.equals("N/A")
						|| savedVersionString.contains("CityEngine 2008.")
						|| savedVersionString.contains("CityEngine 2009.")
						|| savedVersionString.contains("CityEngine 2010.")
						|| savedVersionString.contains("CityEngine 2011.")) {

					// models without version number or saved by 2008 to 2011 need legacy attribute conversion
					progress.setTaskName(I18N.CONVERTING_LEGACY_DATA.value());
					progress.setWorkRemaining(layers.size());

					for (CELayer l : layers) {
						if (!(l instanceof CEGraphLayer))
							continue;

						for (CEGraphEdge edge : (List<CEGraphEdge>) ((CEGraphLayer) l).getEdges())
							edge.handleLegacyAttributes();
						for (CEGraphNode n : (Set<CEGraphNode>) ((CEGraphLayer) l).getNodes())
							n.handleLegacyAttributes();
						// Announces the converted graph objects as property changes so dependents
						// refresh.
						getChangeCore().change(ChangeCore.Change.PROPERTY_CHANGED, l, l.getLayerObjects());
						SWTUtilities.workedAndRedraw(progress, 1);
					}
				}

				if (savedVersionString.equals("N/A")
						|| savedVersionString.contains("CityEngine 2008.")
						|| savedVersionString.contains("CityEngine 2009.")
						|| savedVersionString.contains("CityEngine 2010.1")) {
					AbstractDerivableSource.handleLegacyNames();
				}

				if (mp.isOlderThan(CEModel.this, 2020, 0)) {
					CEModelPreferenceStore store = getStore(MODEL_STORE);
					RGB def = PreferenceConverter.getDefaultColor(store, PreferenceConstants.PC_3D_OBJECT_COLOR);
					if (def.equals(PreferenceConstants.OLD_OBJECT_COLOR)) {
						PreferenceConverter.setDefault(store, PreferenceConstants.PC_3D_OBJECT_COLOR,
								PreferenceConstants.OBJECT_COLOR);
						Activator.getDefault().log.info(I18N.UPDATED_DEFAULT_OBJECT_COLOR.value());
					}
				}
			}

			// Adds each missing panorama, light and guide layer, and a debug layer only in
			// development builds; outside those builds existing debug layers are removed. Each add
			// goes to index 0, so a fresh development scene starts with guide, debug, light,
			// panorama, then the loaded layers.
			private void setupEnvLayers() {
				boolean newPanorama = true;
				boolean newLight = true;
				boolean newDebug = (Version.getType() == Version.Type.DEVELOPMENT);
				boolean newGuide = true;
				for (Iterator<CELayer> i = layers.iterator(); i.hasNext();) {
					CELayer l = i.next();
					if (l instanceof CEPanoramaLayer) {
						newPanorama = false;
					} else if (l instanceof CELightLayer) {
						newLight = false;
					} else if (l instanceof CEDebugLayer) {
						if (Version.getType() == Version.Type.DEVELOPMENT) {
							newDebug = false;
						} else {
							i.remove();
						}
					} else if (l instanceof CEGuideLayer) {
						newGuide = false;
					}
				}
				if (newPanorama)
					layers.add(0, new CEPanoramaLayer(CEModel.this));
				if (newLight)
					layers.add(0, new CELightLayer(CEModel.this));
				if (newDebug)
					layers.add(0, new CEDebugLayer(CEModel.this));
				if (newGuide)
					layers.add(0, new CEGuideLayer(CEModel.this));
			}
		}, Exec.SYNC);
	}

	/**
	 * patches attributes by adding new entries/values
	 */
	public void patchAttributes() {
		// Delegates to each graph layer with the shared attribute map; other layer types are not
		// touched.
		for (CEGraphLayer layer : findLayers(CEGraphLayer.TYPE)) {
			layer.patchAttributes(getAttributeMap());
		}
	}

	// called by the journal after deserialization; runs only once per model
	@Override
	public void postDeserialized(CEJournal journal, IProgressMonitor monitor) throws CETransactionException {
		// The flag is set at the end, so a second call from the journal returns at once.
		if (postDeserializedRun)
			return;

		getAttributeMap().convertLegacyStoreAndInitIndexList();

		// infrastructure init
		init(journal, monitor);

		// Restores the scene coordinate system from the model store, which init has set up by now.
		getStoredSceneCS();

		// Templates purged from the journal are dropped from the attribute map before compaction.
		getAttributeMap().removeAll(journal.getAndPurgeTemplates(ICELayerObject.class));
		getAttributeMap().compact();
		WSResolveMap.refresh();
		postDeserializedRun = true;
		isTransient = false;
	}

	@Override
	public void preSerialize(CEJournal journal) {
		isTransient = false;
	}

	/**
	 * Order matters here. Layers are removed while the change core still exists, the cores are
	 * flushed before the stores and listeners go away, and the selection provider is disposed
	 * after the change core. Calling it again after isDisposed turns true only repeats the first
	 * four steps.
	 */
	@Override
	public void dispose() {
		assert invariant();

		visibilityListener.clear();
		getSelectionProvider().resetEditObjectAndMode();

		// dispose the undo contents
		WorkbenchUtilities.getOperationHistory().dispose(this, true, true, true);

		if (isDisposed())
			return;

		if (ui != null) {
			AbstractToolDispatcher toolDispatcher = ui.getToolDispatcher();
            toolDispatcher.setTool(toolDispatcher.getSelectionTool());
		}

		// Keeps the attribute map from compacting while each layer is removed and disposed.
		attributes.setAllowCompact(false);
		// Iterates over an array copy because removeLayer changes the live list.
		for (CELayer l : layers.toArray(new CELayer[layers.size()])) {
			removeLayer(l, true);
		}

		ChangeCore.flushAllCores();  // flush here as otherwise flushing happens after disposed

		// dispose stores
		for (CEModelPreferenceStore store : stores.values())
			store.dispose();
		stores.clear();
		origin.dispose();
		// Replaced with the shared ZERO origin, so getOrigin still returns a non-null value after
		// dispose.
		origin = C3DOrigin.ZERO;

		CEModelUtilities.removeFromOctreeAndVisibility(this);

		if (ui != null)
			ui.dispose();

		if (variants != null)
			variants.dispose();

		if (attributeMap != null)
			attributeMap.clear();

		layers.clear();
		modelListeners = null; // must be after stores are disposed as they call firePreferencesChanged
		attr2layer = null;
		parentMap = null;
		attributes = null;
		objectSet = null;
		ui = null;
		uuid2objectCache.clear();   // map is final, so it is cleared instead of set to null
		name2objectCache.clear(); // map is final, so it is cleared instead of set to null

		selectionSets = null;
		crsSet = null;

		changeCore.dispose();
		changeCore = null;

		getSelectionProvider().dispose();

		CEClientOcclusion.processDisposedOcclusionHandles();

		if (!isTransient)
			CEClient.flushAllCacheEntries();
	}

	@Override
	public boolean isDisposed() {
		// the listener list is cleared on dispose
		return modelListeners == null;
	}

	public void addModelListener(ICEModelListener l) {
		assert invariant();
		if (modelListeners == null) // normal behavior, ignored
			return;
		modelListeners.add(l);
	}

	public void removeModelListener(ICEModelListener l) {
		assert invariant();
		if (modelListeners == null) // normal behavior, ignored
			return;
		modelListeners.remove(l);
	}

	/**
	 * Created lazily on first access. dispose calls it after the other fields are nulled, so it
	 * can recreate a provider before disposing it.
	 */
	public CESelectionProvider getSelectionProvider() {
		assert invariant();
		if (selectionProvider == null) {
			selectionProvider = new CESelectionProvider(this);
		}
		return selectionProvider;
	}

	public ChangeCore<CEModel> getChangeCore() {
		return changeCore;
	}

	public ICEModelUI getUI() {
		return ui;
	}

	/**
	 * Setting the same UI again does nothing. Otherwise all current layers are re-announced as
	 * ADDED so the new UI can build its view of them.
	 */
	public void setUI(ICEModelUI ui) {
		if (this.ui == ui) {
			return;
		}
		this.ui = ui;
		getChangeCore().change(ChangeCore.Change.ADDED, this, new IdentityHashSet<Object>(layers));
	}

	/**
	 * Starts from a copy of the object set's box so the stored box is not widened, then adds the
	 * box of every terrain layer.
	 */
	public C3DBoundingBox getBoundingBox() {
		C3DBoundingBox bb = new C3DBoundingBox(getC3DObjectSet().getBoundingBox());
		for (CELayer l : getLayers())
			if (l instanceof IC3DTerrain)
				bb.add(((IC3DTerrain) l).getBoundingBox());
		return bb;
	}

	@Override
	public C3DObjectSet getC3DObjectSet() {
		return objectSet;
	}

	public List<CELayer> getLayers() {
		return layers;
	}

	/**
	 * Precondition: no layer with the same UUID instance is present. The model is bound before the
	 * layer joins the list, and only the attribute-layer cache is cleared because the new layer's
	 * objects are not yet in the object caches.
	 */
	public CELayer addLayer(CELayer l) {
		assert invariant();
		assert !isDisposed();
		assert findLayer(l.getUUID()) == null;
		l.setModel(this);
		clearLayerCaches();
		layers.add(l);
		getChangeCore().change(ChangeCore.Change.ADDED, this, l);
		return l;
	}

	/**
	 * The layer leaves the list before PRE_DELETE is fired. It is then either disposed or detached
	 * from the model, and the object set is refitted to what remains.
	 */
	public void removeLayer(CELayer l, boolean dispose) {
		assert invariant();
		assert !isDisposed();
		assert findLayer(l.getUUID()) != null;
		clearObjectCaches();
		clearLayerCaches();
		layers.remove(l);
		getChangeCore().change(ChangeCore.Change.PRE_DELETE, this, l);
		if (dispose) {
			l.dispose();
		} else {
			l.setModel(null);
		}
		objectSet.fit();
	}

	@SuppressWarnings("unchecked")
	public <T extends CELayer> List<T> findLayers(Class<T> type) {
		assert invariant();
		if (type == CELayer.TYPE)
			return (List<T>) layers;
		List<T> selectedLayer = new ArrayList<>();
		for (CELayer l : layers) {
			if (type.isInstance(l))
				selectedLayer.add(type.cast(l));
		}
		return selectedLayer;
	}

	public CELayer findLayer(String label) {
		assert invariant();
		for (CELayer l : layers) {
			if (l.getLabel().equals(label))
				return l;
		}
		return null;
	}

	/**
	 * Matches with ==, so the argument must be the same UUID instance the layer holds, not just an
	 * equal one.
	 */
	public CELayer findLayer(UUID uuid) {
		assert invariant();
		for (CELayer l : layers) {
			if (l.getUUID() == uuid)
				return l;
		}
		return null;
	}

	@Override
	public ICELayerObject findObject(String label) {
		assert invariant();
		// On a miss, every object label in all layers is put into the cache; with duplicate labels
		// the object seen last wins. A label present in no layer rescans all layers on each call.
		if (StringHashMap.get(name2objectCache, label) == null) {// then we need to insert all layer objects into the cache.
			for (CELayer l : layers) {
				for (ICELayerObject obj : l.getLayerObjects())
					StringHashMap.put(name2objectCache, obj.getLabel(), obj);
			}
		}
		return StringHashMap.get(name2objectCache, label);
	}

	@Override
	public ICELayerObject findObject(UUID uuid) {
		assert invariant();
		if (uuid2objectCache.get(uuid) == null) {
			// then we need to insert all layer objects into the cache.
			insertLayerObjectsIntoCache();
		}
		return uuid2objectCache.get(uuid);
	}

	/**
	 * Refills the cache at most once per call; any UUID still missing after that refill stays null
	 * in the result. The result array lines up with the input by index.
	 */
	@Override
	public ICELayerObject[] findObjects(UUID[] uuids) {
		assert invariant();
		boolean alreadyInsertedIntoCache = false;
		ICELayerObject[] result = new ICELayerObject[uuids.length];
		for (int i = 0; i < uuids.length; i++) {
			result[i] = uuid2objectCache.get(uuids[i]);
			if (result[i] == null && !alreadyInsertedIntoCache) {
				// then we need to insert all layer objects into the cache.
				insertLayerObjectsIntoCache();
				alreadyInsertedIntoCache = true;
				result[i] = uuid2objectCache.get(uuids[i]);
			}
		}
		return result;
	}

	private void insertLayerObjectsIntoCache() {
		for (CELayer l : layers) {
			for (ICELayerObject obj : l.getLayerObjects()) {
				// Only parent objects go in, so derivables are reached through findObject(uuid,
				// subId) instead.
				if (obj.getSubObjId() == AttributeStore2.SUBOBJID_PARENT_OBJECT)
					uuid2objectCache.put(obj.getUUID(), obj);
			}
		}
	}

	@Override
	public IAttributeObject findObject(UUID uuid, int subId) {
		ICELayerObject obj = findObject(uuid);
		return findSubIdDerivableSource(obj, subId);
	}

	/**
	 * The parent sub-id returns the object itself. Otherwise subId is first tried as an array
	 * index, then every derivable is scanned. For subId 3, derivables[3] is returned if its sub-id
	 * is 3; if not, the first derivable whose sub-id is 3 is returned. No match, or a null object,
	 * gives null.
	 */
	private static IAttributeObject findSubIdDerivableSource(ICELayerObject obj, int subId) {
		if (subId == AttributeStore2.SUBOBJID_PARENT_OBJECT)
			return obj;
		if (obj instanceof AbstractDerivableSource) {
			AbstractDerivableSource ads = (AbstractDerivableSource) obj;
			IDerivable[] derivables = ads.getDerivables(true);
			if (derivables != null) {
				if (subId < derivables.length && subId >= 0) {
					IDerivable d = derivables[subId];
					if (d.getSubObjId() == subId)
						return d;
				}
				for (IDerivable d : derivables) {
					if (d.getSubObjId() == subId)
						return d;
				}
			}
		}
		return null;
	}

	@Override
	public IAttributeObject[] findObjects(UUID[] uuid, int[] subIds) {
		assert (uuid.length == subIds.length);

		ICELayerObject[] objects = findObjects(uuid);
		IAttributeObject[] result = new IAttributeObject[uuid.length];

		for (int i = 0; i < uuid.length; i++) {
			result[i] = findSubIdDerivableSource(objects[i], subIds[i]);
		}

		return result;
	}

	/**
	 * Layer UUIDs are checked first, here with equals rather than ==, before falling back to the
	 * layer-object lookup.
	 */
	@Override
	public Object findGenericObject(UUID uuid, int subId) {
		for (CELayer l : layers) {
			if (l.getUUID().equals(uuid))
				return l;
		}
		return findObject(uuid, subId);
	}

	public final CEObjectAttributeMap getAttributeMap() {
		return attributes;
	}

	// TODO move setAttributeMap into attribute map
	public void setAttributeMap(IProgressMonitor monitor) {
		attributes.setMap(attributeMap, monitor);
		attributeMap = null;
	}

	/**
	 * The cache key is the type's string plus ":" and the attribute. Attribute "height" gives
	 * "<type>:height", and a null attribute gives the bare type string. A null attribute collects
	 * layers that have at least one attribute of that type. Results stay cached until a layer is
	 * added or removed.
	 */
	public List<CELayer> findAttributeLayers(CGABackendInfo.Type type, String attr) {
		assert invariant();
		String key = type + (attr == null ? "" : ":" + attr);
		List<CELayer> result = attr2layer.get(key);
		if (result == null) {
			Collection<CELayer> layers = getLayers();
			result = new ArrayList<>(layers.size());
			if (attr == null) {
				// special case: attr == null means don't filter, just return all layers that have any attribute of type
				for (CELayer l : layers) {
					if (l.getFunctionAttribute() != null) {
						for (String curAttr : l.getFunctionAttribute().getAttributeNames(type)) {
							if (l.getFunctionAttribute().hasAttribute(type, curAttr)) {
								result.add(l);
								break;
							}
						}
					}
				}
			} else {
				for (CELayer l : layers) {
					if (l.getFunctionAttribute() != null && l.getFunctionAttribute().hasAttribute(type, attr)) {
						result.add(l);
					}
				}
			}
			attr2layer.put(key, result);
		}
		return result;
	}

	public String[] getKeys(Class<?> cls) {
		assert invariant();
		Map<String, Map<String, Object>> store = dataStore.get(cls.getName());
		// Returns a copy of the keys, or the shared empty array when nothing is stored for the
		// class.
		return (store == null ? ClassUtilities.EMPTY_StringA
				: store.keySet().toArray(new String[store.size()]));
	}

	/**
	 * Returns null when the class or key is absent; any exception during lookup is logged and also
	 * turns into null.
	 */
	public Map<String, Object> getData(Class<?> cls, String key) {
		assert invariant();
		try {
			Map<String, Map<String, Object>> store = dataStore.get(cls.getName());
			return store == null ? null : store.get(key);
		} catch (Exception e) {
			log.warning(e);
		}
		return null;
	}

	public void putData(Class<?> cls, String key, Map<String, Object> dataMap) {
		assert invariant();
		Map<String, Map<String, Object>> store = dataStore.get(cls.getName());
		if (store == null) {
			store = new HashMap<>();
			dataStore.put(cls.getName(), store);
		}
		// Replaces any map already under the key, then notifies listeners with the whole data
		// store.
		store.put(key, dataMap);
		fireDataStoreChanged();
	}

	/**
	 * Unlike putData, no dataStoreChanged notification is sent, and an empty class entry is left
	 * in place.
	 */
	public void removeData(Class<?> cls, String key) {
		assert invariant();
		Map<String, Map<String, Object>> store = dataStore.get(cls.getName());
		if (store != null) {
			store.remove(key);
		}
	}

	@Override
	public String[] getAOSKeys(Class<? extends IAdaptableObject> cls) {
		return getKeys(cls);
	}

	@Override
	public Map<String, Object> getAOSData(Class<? extends IAdaptableObject> cls, String key) {
		return getData(cls, key);
	}

	@Override
	public void putAOSData(Class<? extends IAdaptableObject> cls, String key, Map<String, Object> dataMap) {
		putData(cls, key, dataMap);
	}

	@Override
	public void removeAOSData(Class<? extends IAdaptableObject> cls, String key) {
		removeData(cls, key);
	}

	/**
	 * Never returns null. A missing id gets a new store, and on every call the store is re-patched
	 * with the theme and bound to this model.
	 */
	public CEModelPreferenceStore getStore(final String id) {
		assert invariant();

		CEModelPreferenceStore store = stores.get(id);
		if (store == null) {
			// store does not exist yet, create a new one
			store = new CEModelPreferenceStore();
			stores.put(id, store);
		}

		store.patchDefaultStoreWithTheme();
		store.setup(this);

		return store;
	}

	void setSaved() {
		assert invariant();

		for (CEModelPreferenceStore store : stores.values()) {
			store.setSaved();
		}

		fireSaveListeners();
	}

	void firePreferencesChanged(CEModelPreferenceStore pStore) {
		assert invariant();
		if (modelListeners == null) // normal behavior, ignored
			return;

		// Every preference change re-reads the stored scene coordinate system before listeners are
		// told.
		getStoredSceneCS();

		modelListeners.forEach(listener -> {
			listener.preferencesChanged(this, pStore);
		});
	}

	private void fireDataStoreChanged() {
		if (modelListeners == null) // normal behavior, ignored
			return;
		modelListeners.forEach(listener -> listener.dataStoreChanged(this, dataStore));
	}

	private void fireModelRelocated(double x, double y, double z) {
		assert invariant();
		if (modelListeners == null) // normal behavior, ignored
			return;
		modelListeners.forEach(listener -> listener.modelRelocated(x, y, z));
	}

	/**
	 * Checks that a deserialized model is accessed from the SWT thread or a modal context.
	 *
	 * @return <code>true</code> if this scene is still valid / <code>false</code> otherwise.
	 */
	private boolean invariant() {
		// With assertions enabled, every assert invariant() call fails for a deserialized model
		// used from a background thread.
		if (deserialized && !EXE.isSWTThread() && !EXE.isModalContext())
			return false;
		return true;
	}

	@Override
	public String getLabel() {
		return name == null ? I18N.SCENE.value() : name;
	}

	@Override
	public boolean matches(IUndoContext context) {
		if (this == context)
			return true;
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handle(CEOperation op, CEJournal ceJournal, int direction, final Object value) {
		boolean needToAdd = false;
		if (value instanceof List<?>) {
			needToAdd = true;
			for (Object c : (List<?>) value) {
				if (!(c instanceof CELayer)) {
					needToAdd = false;
					break;
				}
			}
		}
		if (!needToAdd)
			return;

		ExecDomain.SWT.schedule(
                new GuardedRunnable() {
			@Override
			public void runGuarded() {
				CollectionUtilities.addAll(layers, (List<CELayer>) value);

				// re-initialize the geometries of all geometry layers
				Iterator<CEGeometryLayer> iterator = CEModel.this.findLayers(CEGeometryLayer.class).iterator();
				while (iterator.hasNext()) {
					for (CEGeometry shape : (List<CEGeometry>) iterator.next().getLayerObjects(false))
						shape.init(null);
				}
			}
		}, Exec.SYNC);
	}

	@Override
	public C3DOrigin<?> getOrigin() {
		return origin;
	}

	/**
	 * Shifts every layer by the delta, rebuilds the octree and visibility, refits the object set,
	 * and reports the same delta to listeners.
	 */
	@Override
	public void relocate(double dx, double dy, double dz) {
		for (CELayer layer : layers)
			layer.relocate(dx, dy, dz);
		CEModelUtilities.updateOctreeAndVisibility(CEModel.this);
		objectSet.fit();
		fireModelRelocated(dx, dy, dz);
	}

	@Override
	public void allowRelocate(boolean tryRelocate) {
		getOrigin().allowRelocate();
		if (tryRelocate)
			tryRelocate(false);
	}

	@Override
	public void preventRelocate() {
		getOrigin().preventRelocate();
	}

	/**
	 * The origin decides from the current model box whether to move; force is passed on unchanged.
	 */
	@Override
	public void tryRelocate(boolean force) {
		C3DBoundingBox box = CEModelUtilities.compModelBoundingBox(this);
		getOrigin().adjustOrigin(box, force);
	}

	public void clearObjectCaches() {
		assert invariant();
		uuid2objectCache.clear();
		name2objectCache.clear();
	}

	public void clearLayerCaches() {
		assert invariant();
		attr2layer.clear();
	}

	/**
	 * Hands over the list and leaves null, so a second call returns null.
	 */
	public List<CEModelLayer> getAndClearRegenerateLayers() {
		List<CEModelLayer> layers = regenerateLayers;
		regenerateLayers = null;
		return layers;
	}

	public CEObjectSets getSelectionSets() {
		return selectionSets;
	}

	public CEObjectSets getCRSSet() {
		return crsSet;
	}

	@Override
	public String toString() {
		if (isDisposed())
			return I18N.MODEL_IDisposable_DISPOSED.value("(*Disposed*)");
		assert invariant();
		return I18N.MODEL_getLabel_TextUtilities_toString_layers.value(getLabel(), '\'', TextUtilities.toString(layers));
	}

	public void setDeserialized() {
		deserialized = true;
		isTransient = false;
	}

	private final static Vector3Df Y_UP = new Vector3Df(0, 1, 0);
	/**
	 * Half-width of the vertical probe column used by findObjects.
	 */
	private final static float EXT = 0.1f;

	/**
	 * Scratch objects reused by every findObjects call, so two calls on one model must not run at
	 * the same time.
	 */
	private C3DBoundingBox tempBoundingBox = new C3DBoundingBox();
	private Vector3Df tempVector = new Vector3Df();

	@Override
	public Collection<IC3DIntersectableObject> findObjects(float x, float z) {
		return findObjects(x, z, new IdentityHashSet<>());
	}

	/**
	 * Narrows candidates with a 0.2-wide column of full height around (x, z), then tests a +Y ray
	 * from (x, 0, z). For x=5, z=3 the box spans x 4.9 to 5.1 and z 2.9 to 3.1. With no candidates
	 * an empty set is returned and result is not touched.
	 */
	public Collection<IC3DIntersectableObject> findObjects(float x, float z, Collection<IC3DIntersectableObject> result) {
		tempBoundingBox.reset();
		tempBoundingBox.add(x - EXT, -Float.MAX_VALUE, z + EXT);
		tempBoundingBox.add(x + EXT, +Float.MAX_VALUE, z - EXT);
		Collection<IC3DIntersectableObject> potentials = getC3DObjectSet().getPotentialIntersection(tempBoundingBox);
		if (potentials.isEmpty())
			return Collections.emptySet();
		tempVector.set(x, 0, z);
		for (IC3DIntersectableObject o : potentials) {
			if (o.intersectsRay(tempVector, Y_UP)) {
				result.add(o);
			}
		}
		return result;
	}

	public static ICGAControl<CEModel> getCGAControl() {
		return cgaControl;
	}

	public static void setCGAControl(ICGAControl<CEModel> cgaControl) {
		CEModel.cgaControl = cgaControl;
	}

	@Override
	public String getMemoryTrackerName() {
		return "CEModel";
	}

	@Override
	public String getMemoryTrackerInfo() {
		IFile f = CEModelProvider.getDefault().getFile(this);
		return f == null ? name : TextUtilities.toString(f.getFullPath());
	}

	@Override
	public long getMemoryTrackerSize() {
		// Walks the whole object graph reachable from this model, so its cost grows with the
		// scene.
		return ClassUtilities.deepSizeOf(this);
	}

	// scene CS methods
	public CoordSys getSceneCS(CoordSys suggestedCS) throws UserDoesntWantACoordinateSystemException {
		if (sceneCS == null) {
			CoordSysDialog dialog = new CoordSysDialog(WorkbenchUtilities.getActiveShell(true), true, true);
			sceneCS = dialog.openAndGetResult(I18N.SELECT_SCENE_COORDINATE_SYSTEM.value(), suggestedCS);
			if (sceneCS == null)
				throw new UserDoesntWantACoordinateSystemException();
			try {
				getStore(MODEL_STORE).setValue(SCENE_CS, sceneCS.getPROJ4Description());
			} catch (Throwable t) {
				log.warning(t);
			}
		}
		return sceneCS;
	}

	public CoordSys getSceneCS() {
		return sceneCS;
	}

	private String lastStoredCS;

	/**
	 * Update SceneCS from model store
	 */
	private void getStoredSceneCS() {

		// lastStoredCS skips re-parsing a string that was already applied, so repeated preference
		// changes do not rebuild the same system. Empty or missing values are ignored.
		String storedCS = getStore(MODEL_STORE).getString(SCENE_CS);
		if (storedCS != null && !storedCS.equals(lastStoredCS) && storedCS.length() > 0) {
			try {
				setSceneCS(CoordSysFactory.getCoordinateSystem(CoordSysFactory.Format.PROJ4, storedCS));
			} catch (Throwable t) {
				log.warning(t);
			}
			lastStoredCS = getStore(MODEL_STORE).getString(SCENE_CS);
		}
	}

	/**
	 * Replacing a different existing system only logs a warning. lastStoredCS is set before the
	 * store write so getStoredSceneCS later sees the same string and skips it. The status display
	 * is updated only when this model is current.
	 */
	public void setSceneCS(CoordSys sceneCS) {
		if (this.sceneCS != null && sceneCS != this.sceneCS)
			log.warning("Scene coordinate system already set to '" + this.sceneCS.getLabelAndCode() + "'");
		this.sceneCS = sceneCS;

		if (this.sceneCS != null) {
			try {
				lastStoredCS = this.sceneCS.getPROJ4Description();
				getStore(MODEL_STORE).setValue(SCENE_CS, this.sceneCS.getPROJ4Description());
			} catch (Throwable t) {
				log.warning(t);
			}
		}
		CEModel cem = CEModelProvider.getDefault().getCurrentModel();
		if (this == cem)
			SceneCoordSysDisplay.setSceneCS(sceneCS);
	}

	public boolean hasSceneCS() {
		if (sceneCS != null)
			return true;
		return false;
	}

	public static CoordSys getSceneCoordSysFromDialog(CoordSys suggestedCS) throws UserDoesntWantACoordinateSystemException {

		CoordSysDialog dialog = new CoordSysDialog(WorkbenchUtilities.getActiveShell(true), true, true);

		CoordSys currentSceneCS = dialog.openAndGetResult(I18N.SELECT_SCENE_COORDINATE_SYSTEM.value(), suggestedCS);
		if (currentSceneCS != null)
			return currentSceneCS;

		throw new UserDoesntWantACoordinateSystemException();
	}

	public static class UserDoesntWantACoordinateSystemException extends Exception {
		private static final long serialVersionUID = -2287974473363779986L;

		public UserDoesntWantACoordinateSystemException() {
			super("User refused coordinate system selection dialog");
		}

	}

	public void setTransient() {
		isTransient = true;
	}

	public int getMinor() {
		return this.minor;
	}

	public void setMinor(int minor) {
		this.minor = minor;
	}

	public int getMajor() {
		return major;
	}

	public void setMajor(int major) {
		this.major = major;
	}

	public void addVisibilityListener(IVisibilityListener l) {
		visibilityListener.add(l);
	}

	public void removeVisibilityListener(IVisibilityListener l) {
		visibilityListener.remove(l);
	}

	public void fireVisibilityListener(Object object) {
		for (IVisibilityListener l : visibilityListener) {
			if (l != null)
				l.visibilityChanged(object);
		}
	}

	public CEVariants getVariants() {
		return variants;
	}

	/**
	 * Wraps work on the current model. Relocation is blocked during call(model) and afterwards
	 * re-allowed with a relocation attempt, even when call(model) throws. With no current model it
	 * returns null without calling.
	 */
	public static abstract class NonRelocateableCallable<V> implements Callable<V> {
		@Override
		public final V call() {
			CEModel model = CEModelProvider.getDefault().getCurrentModel();
			if (model != null) {
				try {
					model.preventRelocate();
					return call(model);
				} finally {
					model.allowRelocate(true);
				}
			} else {
				return null;
			}
		}

		protected abstract V call(CEModel model);
	}

	/**
	 * Notifies the model listeners that the model is being saved
	 */
	private void fireSaveListeners() {
		modelListeners.forEach(listener -> listener.save(this));
	}

	/**
	 * A null model gives null; otherwise the platform adapter manager supplies the workbench
	 * adapter, cast to the tree adapter type.
	 */
	public final static CEModelTreeAdapter getCEModelTreeAdapter(final CEModel model) {
		if (model == null) // a model may have already become 'null', so we need to get tolerant here
			return null;
		return (CEModelTreeAdapter) Platform.getAdapterManager().getAdapter(model, IWorkbenchAdapter.class);
	}

	/**
	 * Reads the flag from the model store, defaulting to false; init sets it to true for
	 * journal-loaded models.
	 */
	public boolean useTransientShapes() {
		return PreferencesUtilities.getBoolean(getStore(CEModel.MODEL_STORE), USE_TRANSIENT_SHAPES, false);
	}

	public String getDefaultNodeType() {
		return defaultNodeType;
	}

	/**
	 * Returns the previous value so a caller can restore it.
	 */
	public String setDefaultNodeType(String defaultNodeType) {
		String old = this.defaultNodeType;
		this.defaultNodeType = defaultNodeType;
		return old;
	}

	/**
	 * Always builds a new list, even for CELayer itself, unlike findLayers.
	 */
	public List<CELayer> getTypedLayers(Class<? extends CELayer> klazz) {
		return getLayers().stream().filter(l -> klazz.isInstance(l)).collect(Collectors.toList());
	}
}
