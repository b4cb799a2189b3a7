/*
 * Activates the plug-in and holds the state that the COBOL projects share. On start it records the
 * instance, reads the debug option, and registers the model manager for pre-close, pre-build and
 * post-build events and as a save participant; stop shuts the manager down and removes both
 * registrations. Static members keep the plug-in-wide state: a cache with one table set per
 * project, the build completion listeners and the file the editor is saving. The folders of a
 * project are kept as persistent properties of that project, each under a name qualified by
 * PLUGIN_ID. The log methods go through the instance that start records, so they work only after
 * start.
 */
package com.welbenex.ecd.core;

import com.welbenex.ecd.internal.core.CobolModelManager;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's activator: registers the COBOL model manager with the workspace and holds the
 * shared state of the COBOL projects (their folders, their tables and the pending file save).
 */
public class CobolCore extends Plugin {

	/**
	 * Qualifier of the folder properties and key of the save participant; the nature and builder
	 * IDs are built from it.
	 */
	public static final String PLUGIN_ID = "com.welbenex.ecd.core";

	/**
	 * isCobolProject tests for this ID, and adding it to a project runs CobolProject.configure.
	 */
	public static final String NATURE_ID = PLUGIN_ID + ".cobolnature";

	/**
	 * Extensions of the files that the build writes.
	 */
	public static final List<String> systemFileExt = Arrays.asList("java", "class", "smap");

	/**
	 * Extensions of COBOL sources, compared in lower case.
	 */
	private static final List<String> cobolFileExt = Arrays.asList("cbl", "cob");

	/**
	 * Set from the debug option in start and checked before each debug call, so debug output costs
	 * nothing when it is off.
	 */
	public static boolean debugMode = false;

	/**
	 * Assigned in start; log dereferences it, so logging before start throws NullPointerException.
	 */
	private static CobolCore plugin;

	/**
	 * Loaded on the first getResourceString call and reused after that.
	 */
	private static ResourceBundle resourceBundle;

	/**
	 * Filled on demand by getProjectInfo and never emptied in this class, so a project keeps the
	 * same table instance for the life of the plug-in.
	 */
	private static final Hashtable<IProject, CobolProjectInfo> projectInfos = new Hashtable<IProject, CobolProjectInfo>();

	/**
	 * ListenerList ignores a listener added twice and iterates over a snapshot, so a listener may
	 * remove itself while an event is being fired.
	 */
	private static final ListenerList<CobolBuildCompletionListener> buildCompletionListeners = new ListenerList<CobolBuildCompletionListener>();

	/**
	 * Volatile, so a value set on the editor's thread is visible to the threads that check
	 * isCobolFileSave.
	 */
	private static volatile IResource cobolFileSave;

	@Override
	public void start(BundleContext context) throws Exception {
		// The superclass must start first so that the bundle and its log exist before anything
		// below uses them.
		super.start(context);
		// Recorded before the manager is registered, so events that arrive at once can already
		// log.
		plugin = this;
		// getDebugOption returns null when the option is absent; calling equalsIgnoreCase on the
		// literal turns that null into false.
		debugMode = "true".equalsIgnoreCase(Platform.getDebugOption(PLUGIN_ID + "/debug"));
		if (CobolCore.debugMode) {
			CobolCore.debug("CobolCore.start(): registering the COBOL model manager");
		}
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		CobolModelManager manager = CobolModelManager.getCobolModelManager();
		// Only these three event types reach the manager; PRE_CLOSE lets it save a project's
		// tables before the project closes.
		workspace.addResourceChangeListener(manager,
				IResourceChangeEvent.PRE_CLOSE | IResourceChangeEvent.PRE_BUILD | IResourceChangeEvent.POST_BUILD);
		// Registered under PLUGIN_ID, the same key that stop removes.
		workspace.addSaveParticipant(PLUGIN_ID, manager);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// The finally block makes super.stop run even when shutdown or unregistering throws.
		try {
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			CobolModelManager manager = CobolModelManager.getCobolModelManager();
			manager.shutdown(workspace);
			workspace.removeResourceChangeListener(manager);
			workspace.removeSaveParticipant(PLUGIN_ID);
		}
		finally {
			super.stop(context);
		}
	}

	public static CobolCore getPlugin() {
		return plugin;
	}

	public static String getPluginId() {
		return PLUGIN_ID;
	}

	/**
	 * The plug-in's folder as a file path, resolved as CompilerOptions resolves its options folder.
	 */
	public String getPluginDir() {
		try {
			// getEntry("/") is the bundle root; resolve turns it into a platform URL, and
			// toFileURL turns that into a file: URL whose path can be read as a local folder.
			URL url = FileLocator.toFileURL(FileLocator.resolve(getBundle().getEntry("/")));
			return url.getFile();
		}
		catch (Exception e) {
			// Any failure is logged and gives null, which getElasticCobolCommand then passes to
			// File as the parent.
			CobolCore.log(e);
			return null;
		}
	}

	/**
	 * The path of the external COBOL compiler: the system property ecobol.command when set, else
	 * bin/ecobol in the plug-in's folder.
	 */
	public String getElasticCobolCommand() {
		String command = System.getProperty("ecobol.command");
		// An empty property counts as unset. For example, with a plug-in folder of /opt/ecd/ on
		// Unix, the result is /opt/ecd/bin/ecobol.
		if (command != null && command.length() > 0) {
			return command;
		}
		return new File(getPluginDir(), "bin" + File.separator + "ecobol").getPath();
	}

	public static void debug(String message) {
		// Writes to standard output, not to the platform log.
		System.out.println(PLUGIN_ID + ": " + message);
	}

	public static void log(String message) {
		// Every message is logged with ERROR severity.
		plugin.getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, message));
	}

	public static void log(Throwable e) {
		// String.valueOf turns a null exception message into the text "null", so the status always
		// has a message.
		plugin.getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, String.valueOf(e.getMessage()), e));
	}

	public static String arrayToString(Object[] array) {
		return Arrays.toString(array);
	}

	/**
	 * The text for the key from CobolCoreResources.properties beside this class, or the key
	 * itself when the bundle does not hold it.
	 */
	public static String getResourceString(String key) {
		try {
			if (resourceBundle == null) {
				// getBundle throws MissingResourceException when the bundle is absent; the catch
				// returns the key, and the next call tries to load the bundle again.
				resourceBundle = ResourceBundle.getBundle("com.welbenex.ecd.core.CobolCoreResources");
			}
			return resourceBundle.getString(key);
		}
		catch (MissingResourceException e) {
			// A missing key is also caught here, so callers always get a string back.
			return key;
		}
	}

	/**
	 * The workspace member at the full workspace path, or null.
	 */
	public static IResource getFolderResource(IProject project, String path) {
		if (project == null || path == null) {
			return null;
		}
		// Only the project's workspace is used. The path is workspace-absolute, such as
		// /Nature/cobol_source, so it can point into another project.
		return project.getWorkspace().getRoot().findMember(new Path(path));
	}

	private static String getFolder(IProject project, String name) {
		try {
			// Returns null when the property is unset, and also when the read fails, for example
			// on a closed project.
			return project.getPersistentProperty(new QualifiedName(PLUGIN_ID, name));
		}
		catch (CoreException e) {
			CobolCore.log(e);
			return null;
		}
	}

	private static void setFolder(IProject project, String name, String path) {
		try {
			// Passing a null path removes the property.
			project.setPersistentProperty(new QualifiedName(PLUGIN_ID, name), path);
		}
		catch (CoreException e) {
			CobolCore.log(e);
		}
	}

	/**
	 * Each getter and setter pair uses its own property name; the first build stores
	 * workspace-absolute paths such as /Nature/cobol_source.
	 */
	public static String getCobolSourceFolder(IProject project) {
		return getFolder(project, "cobolSourceFolder");
	}

	public static void setCobolSourceFolder(IProject project, String path) {
		setFolder(project, "cobolSourceFolder", path);
	}

	public static String getCopylibFolder(IProject project) {
		return getFolder(project, "copylibFolder");
	}

	public static void setCopylibFolder(IProject project, String path) {
		setFolder(project, "copylibFolder", path);
	}

	public static String getJavaSourceFolder(IProject project) {
		return getFolder(project, "javaSourceFolder");
	}

	public static void setJavaSourceFolder(IProject project, String path) {
		setFolder(project, "javaSourceFolder", path);
	}

	public static String getResourcesFolder(IProject project) {
		return getFolder(project, "resourcesFolder");
	}

	public static void setResourcesFolder(IProject project, String path) {
		setFolder(project, "resourcesFolder", path);
	}

	public static String getListingFolder(IProject project) {
		return getFolder(project, "listingFolder");
	}

	public static void setListingFolder(IProject project, String path) {
		setFolder(project, "listingFolder", path);
	}

	public static String getBuildIntermediateFolder(IProject project) {
		return getFolder(project, "buildIntermediateFolder");
	}

	public static void setBuildIntermediateFolder(IProject project, String path) {
		setFolder(project, "buildIntermediateFolder", path);
	}

	public static String getBuildOutputFolder(IProject project) {
		return getFolder(project, "buildOutputFolder");
	}

	public static void setBuildOutputFolder(IProject project, String path) {
		setFolder(project, "buildOutputFolder", path);
	}

	public static String getWorkingDirFolder(IProject project) {
		return getFolder(project, "workingDirFolder");
	}

	public static void setWorkingDirFolder(IProject project, String path) {
		setFolder(project, "workingDirFolder", path);
	}

	/**
	 * One table set per project, the same instance on every call.
	 */
	public static CobolProjectInfo getProjectInfo(IProject project) {
		if (project == null) {
			return null;
		}
		// Hashtable's computeIfAbsent is synchronized, so concurrent first calls build a single
		// CobolProjectInfo and every caller shares it.
		return projectInfos.computeIfAbsent(project, CobolProjectInfo::new);
	}

	public static boolean isCobolProject(IResource resource) {
		// Closed projects are refused first, because their natures cannot be read.
		if (!(resource instanceof IProject) || !((IProject) resource).isOpen()) {
			return false;
		}
		try {
			return ((IProject) resource).hasNature(NATURE_ID);
		}
		catch (CoreException e) {
			// A failure to read the natures counts as not COBOL.
			return false;
		}
	}

	/**
	 * By name alone, since the model manager asks it about files already deleted.
	 */
	public static boolean isCobolFile(IResource resource) {
		if (resource == null || resource.getType() != IResource.FILE) {
			return false;
		}
		String ext = resource.getFileExtension();
		// Lower-casing makes "A.CBL" match; copybooks such as c.cpy do not count as COBOL files.
		return ext != null && cobolFileExt.contains(ext.toLowerCase());
	}

	public static boolean isCobolFileSave() {
		return cobolFileSave != null;
	}

	public static IResource getCobolFileSave() {
		return cobolFileSave;
	}

	/**
	 * Set by the editor while it saves a COBOL file, null meaning none.
	 */
	public static void setCobolFileSave(IResource resource) {
		cobolFileSave = resource;
	}

	/**
	 * Whether the compiler's command line keeps a quoted path with spaces together.
	 */
	public static boolean spacesAllowedInPath() {
		// True only on Windows.
		return Platform.OS_WIN32.equals(Platform.getOS());
	}

	public static void addBuildCompletionListener(CobolBuildCompletionListener listener) {
		buildCompletionListeners.add(listener);
	}

	public static void removeBuildCompletionListener(CobolBuildCompletionListener listener) {
		buildCompletionListeners.remove(listener);
	}

	public static void _fireBuildCompletionEvent(Object source, IResource resource) {
		// Listeners run synchronously on the caller's thread and share one event object; an
		// exception from a listener propagates to the caller and skips the listeners after it.
		CobolBuildCompleteEvent event = new CobolBuildCompleteEvent(source, resource);
		for (CobolBuildCompletionListener listener : buildCompletionListeners) {
			listener.buildComplete(event);
		}
	}
}
