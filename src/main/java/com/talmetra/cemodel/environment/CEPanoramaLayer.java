/*
 * Background panorama layer: it keeps the paths of an environment map and a reflection map, plus a
 * visibility flag, in a state map stored in the model's AOS data under one key. init fills that
 * map on the SWT thread before the base initialisation runs. Each setter writes the map back and
 * drops its cached frame. Frames are loaded lazily from files resolved in the maps folder of the
 * model's project, and each scene manager created here pushes them into a panorama content unit on
 * refresh. A forced modify disposes every manager created so far.
 */
package com.talmetra.cemodel.environment;

import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.CETransactionException;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cemodel.Activator;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.cemodel.ICEModelUI;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.cityengine.version.Version;
import com.talmetra.lang.cga.CELibProjectNature;
import com.talmetra.lang.cga.CEProjectFolders;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.Flags;
import org.corebounce.caf.IPathResolver;
import org.corebounce.caf.ITypeLabelProvider;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.lib3d2.C3DScene;
import org.corebounce.lib3d2.misc.C3DAssets;
import org.corebounce.lib3d2.units.C3DPanoramaContentUnit;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.ui.GuardedRunnable;
import org.corebounce.util.ClassUtilities;
import org.corebounce.video.Frame;
import org.corebounce.video.FrameSourceSinkRegistry;
import org.corebounce.video.IFrameSource;
import org.corebounce.video.StillFrameSource;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

@CEContainer
public final class CEPanoramaLayer extends CEEnvironmentLayer implements IPathResolver {

  private static final String S_AOS_DATA_KEY = "Panorama";
  protected static final String STANDARD_NAME = "Panorama";
  private static final String B_VISIBLE = "visible";
  private static final String S_PATH_ENVIRONMENT = "path";
  private static final String S_PATH_REFLECTION = "path.env";
  public static final String F_ENVIRONMENT = "Environment Map";
  public static final String F_REFLECTION = "Reflection Map";
  /**
   * Shared by init, the getters, the setters and setVisibleInternal, keyed by the constants above;
   * the journal constructor does not call init, so until init runs this stays unset.
   */
  Map<String, Object> state;
  /**
   * Cached decoded images; null means the next getter call reads the file again.
   */
  private Frame environmentFrame, reflectionFrame;
  /**
   * Managers created by createScene3DLayerManager, kept by identity so a forced modify can dispose
   * each one.
   */
  private Set<ICEModelUI.IScene3DLayerManager> managers = new IdentityHashSet<>();

  public CEPanoramaLayer(CEModel model) {
    super(model, STANDARD_NAME);
    try {
      // A failure here is swallowed, so constructing the layer never fails because of init.
      init(null);
    } catch (Throwable ex) {
      // silently ignore
    }
    // A freshly created layer starts with the default maps, whatever path init found.
    setEnvironment(CELibProjectNature.CE_DEFAULT_ENVIRONMENT_MAP);
    setReflection(CELibProjectNature.CE_DEFAULT_REFLECTION_MAP);
  }

  public CEPanoramaLayer(CEJournal journal) {
    super(journal.getObject(CEModel.class), STANDARD_NAME);
  }

  @Override
  public void init(IProgressMonitor monitor) throws CETransactionException {
    // Scheduled synchronously on the SWT domain so the state map is ready before super.init
    // continues.
    ExecDomain.SWT.schedule(new GuardedRunnable() {
      @Override
      protected void runGuarded() throws Throwable {
        getFieldInfo(F_ENVIRONMENT).set(Flags.Flag.WS_FILE, StillFrameSource.getPixmapExtensions());
        getFieldInfo(F_REFLECTION).set(Flags.Flag.WS_FILE, StillFrameSource.getPixmapExtensions());

        // Reusing the stored map keeps the paths saved with the model; a new map is made only when
        // none was stored.
        state = getModel().getAOSData(CEPanoramaLayer.class, S_AOS_DATA_KEY);
        if (state == null) state = new HashMap<>();
        state.put(B_VISIBLE, isVisible());
        // Missing paths become empty strings, so the getters never call toString on null and
        // readFrame treats them as no image.
        if (state.get(S_PATH_ENVIRONMENT) == null) state.put(S_PATH_ENVIRONMENT, "");
        if (state.get(S_PATH_REFLECTION) == null) state.put(S_PATH_REFLECTION, "");
        setVisible((Boolean) state.get(B_VISIBLE));
        // Only models saved with a version older than the one compared against get default maps in
        // place of empty paths; newer models keep an empty path as no map.
        if (CEModelProvider.getDefault().getSavedVersion(getModel()).compareTo(new Version.CEVersion(2011, 1)) < 0) {
          if (state.get(S_PATH_ENVIRONMENT).equals("")) state.put(S_PATH_ENVIRONMENT, CELibProjectNature.CE_DEFAULT_ENVIRONMENT_MAP);
          if (state.get(S_PATH_REFLECTION).equals("")) state.put(S_PATH_REFLECTION, CELibProjectNature.CE_DEFAULT_REFLECTION_MAP);
        }
      }
    }, Exec.SYNC);
    super.init(monitor);
  }

  @Override
  protected void modifyNoUpdate(Collection<? extends ICELayerObject> add, Collection<? extends ICELayerObject> remove, boolean force) {
    // Runs only on a forced modify; the set is then cleared to null so the disposal is not
    // repeated.
    if (force && managers != null) {
      // dispose all registered scene3D views
      for (ICEModelUI.IScene3DLayerManager manager : managers)
        manager.dispose(getModel().getUI().getScene());
      managers = null;
    }
    super.modifyNoUpdate(add, remove, force);
  }

  @AdaptableField(name = F_ENVIRONMENT)
  public void setEnvironment(String value) {
    // The order matters: store the path, clear the cache, persist the map, then update the field,
    // so the next refresh reloads from the new path. For example, after setEnvironment("a.jpg")
    // the next getEnvironmentFrame reads a.jpg.
    state.put(S_PATH_ENVIRONMENT, value);
    environmentFrame = null;
    getModel().putAOSData(CEPanoramaLayer.class, S_AOS_DATA_KEY, state);
    getFieldInfo(F_ENVIRONMENT).update();
  }

  @AdaptableField(
      name = F_ENVIRONMENT,
      flags = Flags.Flag.WS_FILE,
      tooltip = "Spherical environment map as background display.",
      prefix = "00")
  public String getEnvironment() {
    return state.get(S_PATH_ENVIRONMENT).toString();
  }

  @AdaptableField(name = F_REFLECTION)
  public void setReflection(String value) {
    state.put(S_PATH_REFLECTION, value);
    reflectionFrame = null;
    getModel().putAOSData(CEPanoramaLayer.class, S_AOS_DATA_KEY, state);
    getFieldInfo(F_REFLECTION).update();
  }

  @AdaptableField(
      name = F_REFLECTION,
      flags = Flags.Flag.WS_FILE,
      tooltip = "Spherical reflection map visible in reflective materials (if not set same as Environment Map)",
      prefix = "05")
  public String getReflection() {
    return state.get(S_PATH_REFLECTION).toString();
  }

  @Override
  protected void setVisibleInternal(boolean value) {
    // Only the stored flag changes here; the managers react on their next refresh by comparing it
    // with their own recorded state.
    state.put(B_VISIBLE, value);
    getModel().putAOSData(CEPanoramaLayer.class, S_AOS_DATA_KEY, state);
  }

  public Image getTypeImage(ITypeLabelProvider.ImageSize imageSize) {
    return ImageRegistry.getPluginImage(Activator.ID, "/icons/layers/panorama.png");
  }

  public ImageDescriptor getImageDescriptor(Object object) {
    return ImageRegistry.getPluginImageDescriptor(Activator.ID, "/icons/layers/panorama.png");
  }

  /**
   * Frames read for these default paths are cached statically and shared by every panorama layer,
   * so they are decoded at most once per process.
   */
  static String defaultEnviroString = "ce.lib/maps/panoramas/BlueSky.env.jpg";
  static String defaultRefString = "ce.lib/maps/panoramas/BlueSky.refl.jpg";
  static Frame defaultEnviro, defaultRef;

  Frame getEnvironmentFrame() throws IOException {
    if (environmentFrame == null) {
      // A path equal to the default reuses the shared frame; any other path is read into this
      // layer's own cache.
      if (getEnvironment().equals(defaultEnviroString)) {
        if (defaultEnviro == null) {
          defaultEnviro = readFrame(defaultEnviroString);
        }
        environmentFrame = defaultEnviro;
      } else
        environmentFrame = readFrame(getEnvironment());
    }
    return environmentFrame;
  }

  Frame getReflectionFrame() throws IOException {
    if (reflectionFrame == null) {
      if (getReflection().equals(defaultRefString)) {
        if (defaultRef == null) {
          defaultRef = readFrame(defaultRefString);
        }
        reflectionFrame = defaultRef;
      } else
        reflectionFrame = readFrame(getReflection());
    }
    return reflectionFrame;
  }

  private Frame readFrame(String texturePath) throws IOException {
    // An empty path yields a null frame, which leaves the panorama without that map.
    if (texturePath.equals("")) {
      return null;
    }
    IFile file = resolve(texturePath);
    if (file != null && file.exists()) {
      try (IFrameSource frameSource = FrameSourceSinkRegistry.newSource(WorkspaceResources.toFile(file))) {
        // The frame is copied before try-with-resources closes the source it came from.
        return frameSource.getFrame(.5).copy();
      }
    } else {
      // A path that does not resolve to an existing file shows the placeholder texture instead of
      // failing.
      return C3DAssets.Frames.UNKNONW_TEXTURE.getFrame();
    }
  }

  @Override
  public ICEModelUI.IScene3DLayerManager createScene3DLayerManager(final C3DScene scene) {
    ICEModelUI.IScene3DLayerManager manager = new ICEModelUI.IScene3DLayerManager() {

      // A new object ID for each manager, returned by getObjectID.
      private final long oid = ClassUtilities.getNewObjectID();
      private C3DPanoramaContentUnit panorama;
      // -1 means neither inserted nor removed yet, so the first refresh always applies one of
      // them. For example, when visible the first refresh inserts and sets 1; after hiding, the
      // next refresh removes and sets 0.
      private int visibleState = -1;

      @Override
      public void refresh(C3DScene scene) {
        try {
          if (panorama == null) {
            panorama = new C3DPanoramaContentUnit(scene);
          }
          // Also waits until the model has a UI before changing the scene.
          if (visibleState != (isVisible() ? 1 : 0) && getModel().getUI() != null) {
            if (CEPanoramaLayer.this.isVisible()) {
              scene.insert(panorama);
              visibleState = 1;
            } else {
              scene.remove(panorama);
              visibleState = 0;
            }
          }
          // Set on every refresh; thanks to the frame caches, files are read again only after a
          // setter has cleared them.
          panorama.setEnvironmentFrame(getEnvironmentFrame());
          panorama.setReflectionFrame(getReflectionFrame());
        } catch (Throwable ex) {
          // reset textures if loading/reloading fails (e.g. missing)
          panorama.setEnvironmentFrame(null);
          // If loading throws, both maps are cleared so the panorama does not keep showing stale
          // images.
          panorama.setReflectionFrame(null);
        }
      }

      @Override
      public void dispose(C3DScene scene) {
        // The unit is removed only from a scene that is still alive, then disposed and dropped, so
        // a later refresh builds a new one.
        if (!scene.isDisposed()) {
          scene.remove(panorama);
        }
        if (panorama != null) {
          panorama.dispose();
          panorama = null;
        }
      }

      public long getObjectID() {
        return oid;
      }
    };

    // Recorded so a forced modifyNoUpdate can dispose it.
    managers.add(manager);
    return manager;
  }

  private IResource projectReference() {
    IResource ref = CEModelProvider.getDefault().getFile(getModel());
    // Uses the project of the model's file, or the workspace root when the model has no file;
    // resolve and toString call getProject on the result.
    return ref == null ? WorkspaceResources.getWorkspaceRoot() : ref.getProject();
  }

  public IContainer defaultContainer() {
    // The ce.lib project's maps folder, under its panoramas subfolder.
    return CEProjectFolders.resolveContainer(CEFolder.MAPS, WorkspaceResources.getWorkspaceRoot().getProject("ce.lib"), "panoramas", true);
  }

  @Override
  public IFile resolve(String value) {
    // Relative paths resolve in the maps folder of the project from projectReference.
    return CEProjectFolders.resolveFile(CEFolder.MAPS, projectReference().getProject(), value, true);
  }

  public String toString(IResource file) {
    // The reverse of resolve: turns a workspace file into the path string stored in the state map.
    return CEProjectFolders.toString(CEFolder.MAPS, projectReference().getProject(), file);
  }
}
