/*
 * Holds CGA function code for a layer, keeps it in a linked workspace file inside a hidden
 * project, and evaluates named attributes at a (u, v) position. A lookup runs from getAttribute
 * through getCGAEnvironment, which caches the compiled environment per file object and timestamp,
 * and hasAttribute, which checks the declared attribute name and return type. It then goes through
 * updateFunctionEval, which rebuilds the generated CEAttributeEvaluation when the code text
 * differs from the last one used and sets position, layer and object on it. Finally the method for
 * that type and name is invoked reflectively under the evaluation's lock. The compiled and
 * applyChange callbacks copy edited text back into functionsCode, which makes the next lookup
 * rebuild the evaluation, and they clear the model's layer caches.
 */
package com.talmetra.cemodel;

import com.esri.gc.Array;
import com.esri.lang.cga.CGABackendInfo;
import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.ast.Definition;
import com.esri.lang.cga.ast.DefinitionInstance;
import com.esri.lang.cga.ast.FunctionInstance;
import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cejournal.annotation.CEMember;
import com.talmetra.cemodel.attributes.Array2D;
import com.talmetra.cemodel.fs.CEFileSystem;
import com.talmetra.lang.cga.CGABuildState;
import com.talmetra.lang.cga.CGAFunctionBuiltins;
import com.talmetra.lang.cga.CGAGlobalBuildState;
import com.talmetra.lang.cga.ICGACompilerListener;
import com.talmetra.text.cga.CGAChangeCollection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.adapters.ChangeCore;
import org.corebounce.adapters.IControlCallback;
import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.FileExistsMarker;
import org.corebounce.caf.Flags;
import org.corebounce.caf.IAdaptableObject;
import org.corebounce.caf.IModelProvider;
import org.corebounce.caf.IPathResolver;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.io.XFile;
import org.corebounce.rcp.Log;
import org.corebounce.threads.Exec;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.NumberUtilities;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.services.IDisposable;

@CEContainer
public class CEAttribute implements IModelProvider<CEModel>, IAdaptableObject,
		IControlCallback, IDisposable, ICGACompilerListener {

	/**
	 * Name of the hidden workspace project that holds the function files; createFunctionFile
	 * empties it of other non-cememfs members each time it is called.
	 */
	private static final String PROJECT = ".attribute_layer";

	public static final String F_PIXMAP = "Pixmap File";
	public static final String S_FILTER = "Image Sampling";

	public static final String F_WIREFRAME = "Wireframe";

	private static final Log log = Activator.getDefault().log;

	/**
	 * Shared by all instances; each construction takes the next value through incIdCntr, starting
	 * at 0.
	 */
	private static int idCntr = 0;

	@CEMember
	private String functionsCode = "";

	@CEMember
	protected String functions; // path of the function file

	private XFile functionsFile;
	/**
	 * Generated evaluation instance, rebuilt in updateFunctionEval whenever functionsCode differs
	 * from lastFunctionCode; null when no evaluation class has been built.
	 */
	protected CEAttributeEvaluation functionsEval;

	protected AdaptableHelper helper;

	private CELayer layer;

	/**
	 * Basis of equals and hashCode, so two attributes are equal only if they share this number,
	 * whatever their code or layer.
	 */
	private int id = incIdCntr();

	private static int incIdCntr() {
		return idCntr++;
	};

	// Does not register this attribute with the layer.
	public CEAttribute(CELayer layer) {
		this.layer = layer;
	}

	// Takes the layer from the journal.
	public CEAttribute(CEJournal cj) {
		layer = cj.getObject(CELayer.class);
	}

	// Registers this attribute with the layer.
	public CEAttribute(CELayer layer, String functionsCode) {
		this(layer);
		// The layer is told about this attribute before functionsCode is assigned, so at that
		// moment the field still holds its initial empty string.
		layer.setFunctionAttribute(this);
		this.functionsCode = functionsCode;
	}

	public void dispose() {

	}

	/**
	 * Created lazily on first use; the field-info and label methods below all delegate to it.
	 */
	protected AdaptableHelper getHelper() {
		if (helper == null) {
			helper = new AdaptableHelper(this);
		}
		return helper;
	}

	public FieldInfo getFieldInfo(final String field) {
		return getHelper().getFieldInfo(field);
	}

	public FieldInfo[] getFieldInfos() {
		return getHelper().getFieldInfos();
	}

	public AbstractAdapter<String> getLabelAdapter() {
		return getHelper().getLabelAdapter();
	}

	public String getLabel() {
		return getLabelAdapter().get();
	}

	public void updateAll() {
		getHelper().updateAll();
	}

	/**
	 * Scans the declared attributes of the "Default" style and adds a definition's name once, when
	 * any of its instances returns the filter type; the break stops duplicate names for a
	 * definition with several matching instances. Any error ends the scan and returns the names
	 * gathered so far, possibly none.
	 */
	public List<String> getAttributeNames(CGABackendInfo.Type filter) {
		List<String> result = new LinkedList<String>();
		try {
			List<Definition> declaredAttributes = (List<Definition>) (List) getCGAEnvironment()
					.getStyle("Default").getDeclaredAttributes();
			for (Definition def : declaredAttributes) {
				for (DefinitionInstance inst : (Collection<DefinitionInstance>) (Collection) def
						.getInstances()) {
					if (inst.getSignature().getReturnType().toType() == filter) {
						result.add(def.getName());
						break;
					}
				}
			}
		} catch (Throwable e) {
		}
		return result;
	}

	// gets the attributes (functions) and their signatures, whatever their type
	public List<FunctionInstance> getAttributes() {
		List<FunctionInstance> result = new LinkedList<FunctionInstance>();
		try {
			List<Definition> declaredAttributes = (List<Definition>) (List) getCGAEnvironment()
					.getStyle("Default").getDeclaredAttributes();
			for (Definition def : declaredAttributes) {
				for (DefinitionInstance inst : (Collection<DefinitionInstance>) (Collection) def
						.getInstances()) {
					result.add((FunctionInstance) (Object) inst);
				}
			}
		} catch (Throwable e) {
		}
		return result;
	}

	/**
	 * Only fields flagged WS_FILE on an IPathResolver get a FileExistsMarker; the dispose listener
	 * removes the marker again so it is not kept by a disposed text widget.
	 */
	public void configure(IAdaptableObject sobj, String field, final Text textUI) {

		final FieldInfo f = sobj.getFieldInfo(field);
		boolean isUUIDFileField = f.contains(Flags.Flag.WS_FILE);
		if (isUUIDFileField && sobj instanceof IPathResolver) {

			final FileExistsMarker marker = new FileExistsMarker(
					(IPathResolver) sobj);
			textUI.addVerifyListener(marker);
			marker.init(textUI);
			textUI.addDisposeListener(new DisposeListener() {

				@Override
				public void widgetDisposed(DisposeEvent e) {
					textUI.removeVerifyListener(marker);
				}

			});
		}
	}

	/**
	 * Drops both the path and the file so the next getFunctionFile builds a fresh file named after
	 * the layer's current UUID; the file is created right away only when there is code to put in
	 * it.
	 */
	public void copyReferences() {
		functions = null;
		functionsFile = null;
		// use setFunctionsCode() to create file based on functionsCode
		if (functionsCode.length() > 0)
			getFunctionFile();
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CEAttribute) {
			if (((CEAttribute) obj).id == id)
				return true;
		}
		return false;
	}

	/**
	 * Creates the file lazily: the first createFunctionFile call makes an empty file and records
	 * its path. If it exists, non-empty code is written into it; otherwise creation is retried
	 * with the code as content. A synchronous refresh follows so the workspace sees the contents,
	 * and any failure is only logged.
	 */
	public XFile getFunctionFile() {
		if (functionsFile == null) {
			try {
				functionsFile = createFunctionFile(getLayer().getUUID(), "");
				if (functionsFile != null)
					functions = TextUtilities.toString(functionsFile
							.getFullPath());
				if (functionsFile != null) {
					if (functionsFile.exists()) {
						// Empty code leaves the freshly created empty file as it is.
						if (functionsCode != null && functionsCode.length() > 0) {
							Charset charset = functionsFile.getCharset();
							functionsFile.setContents(new ByteArrayInputStream(
									functionsCode.getBytes(charset)), charset,
									true, false, new NullProgressMonitor());
						}
					} else {
						try {
							functionsFile = createFunctionFile(getLayer()
									.getUUID(), functionsCode);
						} catch (Exception e) {
							log.warning("Could not create function attribute file.",
									e);
						}
					}
				}
				WorkspaceResources.refresh(XFile.getIResource(functionsFile),
						Exec.SYNC);
			} catch (Exception e) {
				log.warning("Could not create function attribute file.", e);
			}
		}
		// A null code is turned into "" and the file is emptied; this runs even when the file was
		// already cached.
		if (functionsCode == null) {
			functionsCode = "";
			try {
				Charset charset = functionsFile.getCharset();
				functionsFile.setContents(new ByteArrayInputStream(functionsCode.getBytes(charset)), charset, true, false, new NullProgressMonitor());
			} catch (IOException e) {
				log.warning("Could not write function attribute file.", e);
			}
		}
		return functionsFile;
	}

	public String getFunctionsCode() {
		return functionsCode;
	}

	/**
	 * Clearing functionsFile forces getFunctionFile to build a new file object with the new code.
	 * Because getCGAEnvironment compares file objects by reference, the next lookup then reloads
	 * the environment.
	 */
	public void setFunctionsCode(String functionsCode) {
		this.functionsCode = functionsCode;
		functionsFile = null;
		getFunctionFile();
	}

	/**
	 * Opens the project, and if opening fails deletes and recreates it before opening again, then
	 * hides it. It removes every member except .project and cememfs-located resources, links
	 * "<layerUUID>.ceattr" to its CEFileSystem URI, and fills it with codeToCopy in the file's
	 * charset.
	 */
	public static final XFile createFunctionFile(UUID layerUUID, String codeToCopy)
			throws IOException, InterruptedException, CoreException {
		// first, check if attribute layer project exists, if not, create it
		IProject project = ResourcesPlugin.getWorkspace().getRoot()
				.getProject(PROJECT);
		if (!project.exists())
			project.create(null);
		try {
			project.open(null);
		} catch (Exception e) {
			project.delete(true, null);
			project.create(null);
			project.open(null);
		}
		project.setHidden(true);

		// second, clear the project of existing resources except for .project
		// and resources located in the cememfs file system
		IResource[] resources = project.members();
		for (IResource resource : resources) {
			if (resource.getName().equals(".project"))
				continue;
			// Resources whose location uses the cememfs scheme survive the clearing, so only other
			// kinds of members are deleted.
			if (resource.getLocationURI().getScheme().equals("cememfs"))
				continue;
			resource.delete(true, null);
		}

		XFile file = XFile.get(XFile.get(project), layerUUID.toString()
				+ ".ceattr");
		file.createLink(CEFileSystem.toURI(file.getFullPath()), IResource.REPLACE | IResource.ALLOW_MISSING_LOCAL, null);
		Charset charset = file.getCharset();
		file.create(new ByteArrayInputStream(codeToCopy.getBytes(charset)),
				charset, true, null);

		return file;
	}

	/**
	 * Samples at the provider's position, using components 0 and 2 of the vector as u and v;
	 * component 1 is ignored.
	 */
	public Object getAttribute(String name, CGABackendInfo.Type type,
			IAttributeSourceProvider impl) {
		float[] posXZ = impl.getSamplingPosXZ().c;
		return getAttribute(name, type, impl, posXZ[0], posXZ[2]);
	}

	/**
	 * Minimal attribute object whose only data is the layer returned as container; its UUID is
	 * null and its sub-object id is 0.
	 */
	public static class ObjectWrapper implements IAttributeObject {
		CELayer layer;
		public void clear(){
			layer = null;
		}
		public Object getContainer() {
			return layer;
		}

		public UUID getUUID() {
			return null;
		}

		public int getSubObjId() {
			return 0;
		}
	}

	/**
	 * One shared instance: wrapAsObject overwrites its layer on each call, so a returned object
	 * reflects only the most recent call.
	 */
	public static final ObjectWrapper wrapper = new ObjectWrapper();

	protected static final IAttributeObject wrapAsObject(CELayer layer) {
		wrapper.clear();
		wrapper.layer = layer;
		return wrapper;
	}

	public Boolean getBooleanAttribute(String name, CELayer layer, float u, float v) {
		Object o = getAttribute(name, CGABackendInfo.Type.BOOL,
				wrapAsObject(layer), u, v);
		return (Boolean) o;
	}

	public Double getFloatAttribute(String name, CELayer layer, float u, float v) {
		Object o = getAttribute(name, CGABackendInfo.Type.FLOAT,
				wrapAsObject(layer), u, v);
		// The result goes through handleNaN, so a NaN from the functions is not passed to callers.
		return handleNaN((Double) o);
	}

	public String getStringAttribute(String name, CELayer layer, float u, float v) {
		Object o = getAttribute(name, CGABackendInfo.Type.STR,
				wrapAsObject(layer), u, v);
		return (String) o;
	}

	/**
	 * Checks are made in this order: no environment gives null, a position outside gives the
	 * type's default from Array2D, and a missing name or type gives null. Only then is the
	 * evaluation updated and invoked. Array-typed results are wrapped in an Array2D, and any
	 * exception is logged and yields null.
	 */
	private Object getAttribute(String name, CGABackendInfo.Type type,
			IAttributeObject owner, float u, float v) {
		try {
			if (getCGAEnvironment() == null)
				return null;
			if (!isInside(u, v))
				return Array2D.getDefaultValue(type);
			if (!hasAttribute(type, name))
				return null;
			Object result;
			updateFunctionEval(owner, true, u, v);
			if (functionsEval == null)
				return null;
			// setupEnv and the reflective call are made under the same lock, so another caller
			// holding that lock cannot run between setting up the environment and invoking the
			// method.
			synchronized (functionsEval.getLock()) {
				functionsEval.setupEnv();
				Object r = functionsEval.getMethod(type, name).invoke(
						functionsEval);
				result = type.isArray() ? new Array2D<Object>((Array) r) : r;
			}
			return result;
		} catch (Exception e) {
			log.warning(e);
		}
		return null;
	}

	protected Double handleNaN(Double o) {
		if (o == null)
			return null;
		// NaN is replaced by NumberUtilities.D0; null and other values pass through unchanged.
		return o.isNaN() ? NumberUtilities.D0 : o;
	}

	private String lastFunctionCode;

	private XFile lastFile;
	private long lastModified;
	/**
	 * Cache state for getCGAEnvironment: the file object last compiled, its last seen timestamp
	 * and the environment obtained for it.
	 */
	private CGAFunctionEnvironment cachedEnvironment;

	// Reloads the environment when the function file changed or was modified.
	private CGAFunctionEnvironment getCGAEnvironment() {
		if (lastFile == null || getFunctionFile() == null
				|| lastFile != getFunctionFile()) {
			cachedEnvironment = CGAGlobalBuildState.getDefault().getCGAEnvironment(getFunctionFile());
			lastFile = getFunctionFile();
		} else {
			long t = getFunctionFile().lastModified();
			if (t != lastModified) {
				lastModified = t;
				cachedEnvironment = CGAGlobalBuildState.getDefault().getCGAEnvironment(getFunctionFile());
			}
		}
		return cachedEnvironment;
	}

	/**
	 * The four methods below are identity or pass-through hooks: u and v are not remapped, every
	 * position counts as inside, and parameters are returned unclamped.
	 */
	protected float mapU(float u) {
		return u;
	}

	protected float mapV(float v) {
		return v;
	}

	protected boolean isInside(float u, float v) {
		return true;
	}

	public float[] clampXZ(float[] params) {
		return params;
	}

	/**
	 * Requires the "Default" style to know the name and one instance of that name's definition to
	 * return the given type. Any error, including a null environment, yields false.
	 */
	public boolean hasAttribute(CGABackendInfo.Type type, String name) {
		try {
			CGAFunctionEnvironment env = getCGAEnvironment();
			if (!env.getStyle("Default").hasAttribute(name)) {
				return false;
			}
			List<Definition> declaredAttributes = (List<Definition>) (List) env.getStyle(
					"Default").getDeclaredAttributes();
			for (Definition def : declaredAttributes) {
				if (def.getName().equals(name))
					for (DefinitionInstance inst : (Collection<DefinitionInstance>) (Collection) def
							.getInstances()) {
						if (inst.getSignature().getReturnType().toType() == type) {
							return true;
						}
					}
			}
		} catch (Throwable e) {
		}
		return false;
	}

	public CELayer getLayer() {
		return layer;
	}

	public CEModel getModel() {
		return getLayer().getModel();
	}

	/**
	 * When the compiled source is this attribute's file, its text becomes functionsCode, which
	 * causes the next lookup to rebuild the evaluation, and a PROPERTY_CHANGED event is sent for
	 * the layer. For any other source only the layer caches are cleared, and without a model
	 * nothing further happens.
	 */
	public void compiled(XFile source, String code,
			final CGAFunctionEnvironment env) {
		if (source.equals(functionsFile)) {
			functionsCode = code;
			if (getModel() != null) {
				getModel().clearLayerCaches();
				getModel().getChangeCore().change(ChangeCore.Change.PROPERTY_CHANGED,
						getLayer(), this);
			}
		} else {
			if (getModel() != null) {
				getModel().clearLayerCaches();
			}
		}
	}

	public Object[] getChildren(Object parent) {
		return ClassUtilities.EMPTY_ObjectA;
	}

	public ImageDescriptor getImageDescriptor(Object element) {
		return null;
	}

	public String getLabel(Object element) {
		return getLabel();
	}

	public Object getParent(Object element) {
		return getLayer();
	}

	/**
	 * Asks the build state of the function file for its generated CEAttributeEvaluation subclass
	 * and instantiates it through newCGBInstance.
	 */
	protected CEAttributeEvaluation createFunctionEval()
			throws InstantiationException, IllegalAccessException, IOException,
			ClassNotFoundException, CGAException.CannotEvaluate,
			CGAException.IllegalType, CGAException.IllegalParameter,
			CGAException.UnexpectedToken, CGAException.ClassFormatError,
			IllegalArgumentException, InvocationTargetException,
			NoSuchMethodException, SecurityException {
		Class evalClass = CGAGlobalBuildState.getDefault()
				.getBuildState(getFunctionFile())
				.getClass(CEAttributeEvaluation.class);
		if (evalClass == null) {
			// no evaluation class has been built
			return null;
		}
		return (CEAttributeEvaluation) CGABuildState.newCGBInstance(evalClass);
	}

	/**
	 * lastFunctionCode is updated even when createFunctionEval returns null, so no rebuild is
	 * attempted again until the code text changes. u and v are set only on an existing evaluation,
	 * after passing through mapU and mapV.
	 */
	private void updateFunctionEval(float u, float v)
			throws InstantiationException, IllegalAccessException, IOException,
			ClassNotFoundException, CGAException.CannotEvaluate,
			CGAException.IllegalType, CGAException.IllegalParameter,
			CGAException.UnexpectedToken, CGAException.ClassFormatError,
			IllegalArgumentException, InvocationTargetException,
			NoSuchMethodException, SecurityException {
		if (functionsCode != null
				&& (!functionsCode.equals(lastFunctionCode))) {
			functionsEval = createFunctionEval();
			if (functionsCode == null)
				return;
			lastFunctionCode = functionsCode;
		}
		if (functionsEval != null) {
			functionsEval.u = mapU(u);
			functionsEval.v = mapV(v);
		}
	}

	/**
	 * Uses the given layer instead of this attribute's own; the builtins environment is set even
	 * when the evaluation is null.
	 */
	protected void updateFunctionEval(CELayer layer, boolean useAttUV, float u,
			float v) throws InstantiationException, IllegalAccessException,
			IOException, ClassNotFoundException, CGAException.CannotEvaluate,
			CGAException.IllegalType, CGAException.IllegalParameter,
			CGAException.UnexpectedToken, CGAException.ClassFormatError,
			IllegalArgumentException, InvocationTargetException,
			NoSuchMethodException, SecurityException {
		updateFunctionEval(u, v);
		if (functionsEval != null) {
			functionsEval.setLayer(layer);
		}
		CGAFunctionBuiltins._$setEnv(functionsEval);
	}

	/**
	 * Binds the evaluation to this attribute's layer and the owner being sampled before the
	 * builtins environment is pointed at it.
	 */
	protected void updateFunctionEval(IAttributeObject owner,
			boolean useAttUV, float u, float v) throws InstantiationException,
			IllegalAccessException, IOException, ClassNotFoundException,
			CGAException.CannotEvaluate, CGAException.IllegalType,
			CGAException.IllegalParameter, CGAException.UnexpectedToken,
			CGAException.ClassFormatError, IllegalArgumentException,
			InvocationTargetException, NoSuchMethodException, SecurityException {
		updateFunctionEval(u, v);
		if (functionsEval != null) {
			functionsEval.setLayer(getLayer());
			functionsEval.setObject(owner);
		}
		CGAFunctionBuiltins._$setEnv(functionsEval);
	}

	/**
	 * Applies the text changes first, then recompiles through the function file's environment and
	 * feeds the document text to compiled(), so functionsCode and the caches follow the edit;
	 * failures are only logged.
	 */
	public void applyChange(CGAChangeCollection changes) {
		changes.apply(null, true);
		try {
			CGAFunctionEnvironment env = CGAGlobalBuildState.getDefault()
					.getCGAEnvironment(getFunctionFile());
			compiled(getFunctionFile(), env.getDocument().get(), env);
		} catch (Throwable e) {
			log.warning(e);
		}
	}

	public boolean preferLayerAttributeConnections() {
		return false;
	}

}
