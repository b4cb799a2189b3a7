/*
 * Runs the COBOL build for one Eclipse project. On each build it makes sure the standard project
 * folders exist, records their paths with CobolCore, and then picks one of three routes: a full
 * rebuild, a build of the single saved file, or an incremental build driven by the project's
 * resource delta. Every COBOL file that gets compiled passes through buildCobolFile, which hands
 * it to the Compiler and turns the result into problem markers. Copyfiles found while building are
 * collected in copyfileList and handled last: each source that includes them is rebuilt unless its
 * output is already newer than the copyfile. The fields destPath, listPath and projectInfo are set
 * at the start of build and cleared before it returns, and the static isSaveBuild flag changes
 * which delta kinds buildDelta reacts to.
 */
package com.welbenex.ecd.internal.core.builder.impl;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CobolProjectInfo;
import com.welbenex.ecd.core.ICobolModelMarker;
import com.welbenex.ecd.internal.compiler.CompilationResult;
import com.welbenex.ecd.internal.compiler.Compiler;
import com.welbenex.ecd.internal.compiler.IProblem;
import com.welbenex.ecd.internal.core.ClasspathVariableInitializer;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.State;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFileState;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;

/**
 * Incremental project builder whose per-build fields are only valid between the start and the end
 * of one build call; anything reading them outside that window sees null.
 */
public class CobolBuilder extends IncrementalProjectBuilder {

    /**
     * Prefix that the private debug helper puts on this class's trace lines.
     */
    private static final String PGM = "CobolBuilder";

    /**
     * Shared prefix for resource-string keys that CobolCore.getResourceString turns into progress
     * and error texts.
     */
    private static final String BUILD_MONITOR_PREFIX = "BuildMonitor";

    /** Reading resource change. */
    private static final String BUILD_MONITOR_READING_RESOURCE_CHANGE = BUILD_MONITOR_PREFIX + ".readingResourceChange";

    /** Building project. */
    private static final String BUILD_MONITOR_BUILDING_PROJECT = BUILD_MONITOR_PREFIX + ".buildingProject";

    /** Build completed. */
    private static final String BUILD_MONITOR_BUILD_COMPLETED = BUILD_MONITOR_PREFIX + ".buildCompleted";

    /** Building COBOL file. */
    private static final String BUILD_MONITOR_BUILDING_COBOL_FILE = BUILD_MONITOR_PREFIX + ".buildingCobolFile";

    /** Severe error in build. */
    private static final String SEVERE_ERROR_IN_BUILD = BUILD_MONITOR_PREFIX + ".severeError";

    /**
     * Marker type id used when deleting problem markers; removeProblemsFor passes false for
     * subtypes, so only markers of exactly this type are removed.
     */
    public static final String ProblemMarkerTag = ICobolModelMarker.COBOL_MODEL_PROBLEM_MARKER;

    /**
     * The cobol source folder in the project structure (that will go into the
     * build path).
     */
    private static final String COBOL_SOURCE_FOLDER = "cobol_source";

    /**
     * The copylib folder
     */
    private static final String COPYLIB_FOLDER = "copylib";

    /**
     * The java source folder in the project structure (that will go into the
     * build path).
     */
    private static final String JAVA_SOURCE_FOLDER = "java_source";

    /**
     * The resources folder in the project structure (named resources).
     */
    private static final String RESOURCES_FOLDER = "resources";

    /**
     * The listing resources folder in the project structure.
     */
    private static final String LISTING_FOLDER = "listing";

    /**
     * Each folder name here is created directly under the project by cleanFolders, and its full
     * workspace path is recorded with CobolCore.
     */
    private static final String INTERMEDIATE_FOLDER = "intermediate_java_code";

    private static final String BUILD_OUTPUT_FOLDER = ".executable";

    private static final String WORKING_DIR_FOLDER = "workdir";

    /**
     * Counts build calls across all builder instances, but it is incremented only when debug mode
     * is on, so its value only means something in debug traces.
     */
    private static int buildCount = 0;

    /**
     * The workspace path destination for the build, which is the intermediate
     * folder.
     */
    private IPath destPath;

    /**
     * The workspace path for the listings.
     */
    private IPath listPath;

    /**
     * Project tables that map copyfiles to the sources that include them and sources to their
     * targets; fetched at the start of build and set to null at its end, and readers return null
     * or false when it is absent.
     */
    private CobolProjectInfo projectInfo;

    /**
     * Changed copyfiles whose including sources are built after the deltas.
     */
    private Vector<IResource> copyfileList;

    /**
     * Running total of compiler problems for the current build; reset before each build and
     * increased in buildCobolFile.
     */
    private long numberOfProblems = 0;

    /**
     * Static, so shared by every builder instance. It is true only when auto-build is off and the
     * build-on-save toggle is on, and every exit path of build resets it to false.
     */
    private static boolean isSaveBuild = false;

    /**
     * Classpath variables initializer, created on the first full build.
     */
    private ClasspathVariableInitializer cpvInit;

    public CobolBuilder() {

        if (CobolCore.debugMode) {
            CobolCore.debug("CobolBuilder.CobolBuilder() constructor: ");
        }
    }

    /**
     * Writes the message with the PGM prefix only in debug mode; callers still build the string,
     * which is why most call sites also check debugMode first.
     */
    private static final void debug(final String msg) {

        if (CobolCore.debugMode) {
            CobolCore.debug(PGM + ": " + msg);
        }
    }

    /**
     * destPath has to be set here because clearBuildIntermediateFolder reads that field and no
     * build may have set it yet in this instance; here it comes from the folder registered with
     * CobolCore, not from a Compiler.
     */
    @Override
    protected void clean(final IProgressMonitor monitor) throws CoreException {

        IProject project = getProject();
        // A project never built has no intermediate folder recorded, so nothing to clean.
        String intermediateFolder = CobolCore.getBuildIntermediateFolder(project);
        if (intermediateFolder != null) {
            destPath = new Path(intermediateFolder);
            clearBuildIntermediateFolder(project, monitor);
        }
        super.clean(monitor);
    }

    /**
     * Always returns an empty array, so the platform is never asked to keep deltas for other
     * projects. The route is chosen from kind, CobolCore's pending file save, and whether this
     * project has a delta.
     */
    @Override
    protected IProject[] build(final int kind, final Map<String, String> map, final IProgressMonitor monitor) throws CoreException {

        isSaveBuild = false;

        // The build-on-save toggle is read only when workspace auto-building is off; with
        // auto-build on, isSaveBuild stays false and every added, removed or content-changed file
        // counts.
        if (!ResourcesPlugin.getWorkspace().isAutoBuilding()) {
            ICommandService cmdService = PlatformUI.getWorkbench().getService(ICommandService.class);
            Command toggleBuild = cmdService.getCommand("com.welbenex.ecd.ui.commands.buildOnSave");

            if (toggleBuild != null) {
                State state = toggleBuild.getState("org.eclipse.ui.commands.toggleState");
                // The command's toggle state holds a Boolean; true marks this build as one
                // triggered by saving.
                if ((Boolean) state.getValue()) {

                    isSaveBuild = true;
                }
            }
        }

        if (CobolCore.debugMode) {
            CobolCore.debug("CobolBuilder.build(int kind,Map,IProgressMonitor): " + (++buildCount) + "  +++++++++++++++++  START BUILD  +++++++++++++++++++++++++");
        }

        if (CobolCore.debugMode) {
            CobolCore.debug("CobolBuilder.build(int kind,Map,IProgressMonitor):  monitor=" + monitor + ". map=" + map + ".");
        }

        IProject project = getProject();

        // A missing or closed project cannot be visited, so the build stops at once, resetting
        // isSaveBuild as every other exit does.
        if (project == null || !project.exists() || !project.isOpen()) {
            if (CobolCore.debugMode) {
                CobolCore.debug("CobolBuilder.build(int kind,Map,IProgressMonitor): project is null or is closed. " + buildCount + "xxxxxxxxxx STOP BUILD XXXXXXXXXXXXX");
            }
            isSaveBuild = false;
            return new IProject[] {};
        }
        if (CobolCore.debugMode) {
            CobolCore.debug("CobolBuilder.build(int kind,Map,IProgressMonitor): Before cleanFolders().");
        }

        // Must run before the listing path is read below, because it records the folder paths with
        // CobolCore, including the listing folder that getListingFolder returns.
        cleanFolders();

        if (CobolCore.debugMode) {
            CobolCore.debug("CobolBuilder.build(int kind,Map,IProgressMonitor): After cleanFolders().");
        }

        Compiler compiler = new Compiler(project);
        // The compiler's destination becomes the intermediate folder that a full build later
        // empties through clearBuildIntermediateFolder.
        destPath = compiler.getDestPath();

        if (CobolCore.debugMode) {
            CobolCore.debug("CobolBuilder.build(int kind,Map,IProgressMonitor): Before new Path(CobolCore.getListingFolder(project).");
        }
        listPath = new Path(CobolCore.getListingFolder(project));

        if (CobolCore.debugMode) {
            CobolCore.debug("CobolBuilder.build(int kind,Map,IProgressMonitor): Before CobolCore.getProjectInfo(project)");
        }
        // Without project info there are no copyfile or target tables, so the build is logged and
        // dropped rather than run in part.
        projectInfo = CobolCore.getProjectInfo(project);
        if (projectInfo == null) {

            if (CobolCore.debugMode) {
                CobolCore
                        .debug("CobolBuilder.build(int kind,Map,IProgressMonitor): " + buildCount + "Internal error: COBOL project info is null. "
                                + "xxxxxxxxxxxxxxxxxxxxxxxxxx  STOP BUILD   xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
            }
            CobolCore.log("Internal error: COBOL project info is null. " + "xxxxxxxxxxxxxxxxxxxxxx");

            isSaveBuild = false;
            return new IProject[] {};
        }
        // Reset so the count covers only this build.
        numberOfProblems = 0;

        // Example: a FULL_BUILD requested while a COBOL file save is pending goes to the else
        // branch and compiles only that saved file.
        if (kind == (IncrementalProjectBuilder.FULL_BUILD) && !CobolCore.isCobolFileSave()) {
            if (CobolCore.debugMode) {
                CobolCore.debug("CobolBuilder.build(int kind,Map,IProgressMonitor): FULL_BUILD: " + "Before fullBuild(compiler,monitor)");
            }
            fullBuild(compiler, monitor);
        }
        else
        {
            if (CobolCore.isCobolFileSave()) {
                // The saved file is either compiled or, if it is a known copyfile, queued; the
                // sources that include the queued copyfiles are then rebuilt straight away.
                buildResource(compiler, CobolCore.getCobolFileSave(), monitor);
                buildCopyfileResourcesIfNecessary(compiler, monitor);
            }
            else {
                @SuppressWarnings("unchecked")
                Hashtable<IProject, IResourceDelta> deltas = checkIncrementalBuild(monitor);
                // A null delta means the platform has no earlier state to compare against, so
                // everything is rebuilt.
                if (deltas == null)
                {
                    if (CobolCore.debugMode) {
                        CobolCore.debug("CobolBuilder.build(int kind,Map,IProgressMonitor): deltas==null): " + "Before fullBuild(compiler,monitor)");
                    }
                    fullBuild(compiler, monitor);
                }
                else {
                    if (CobolCore.debugMode) {
                        CobolCore.debug("CobolBuilder.build(int kind,Map,IProgressMonitor): Before " + "incrementalBuild(compiler,deltas,monitor)");

                    }
                    incrementalBuild(compiler, deltas, monitor);
                }
            }
        }
        // Refreshes the listing folder one level deep so that listing files written during the
        // build show up in the workspace.
        refreshListingDirectory(project, monitor);

        // Clearing the per-build fields keeps stale paths and tables from leaking into a later
        // clean or build.
        destPath = null;
        listPath = null;
        projectInfo = null;

        if (CobolCore.debugMode) {
            CobolCore.debug("CobolBuilder.build(int kind,Map,IProgressMonitor): " + buildCount + "  xxxxxxxxxxxx  STOP BUILD xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
        }
        isSaveBuild = false;
        return new IProject[] {};
    }

    /**
     * Deletes this builder's markers on the resource and everything below it; a CoreException is
     * swallowed, so callers get no sign that deletion failed.
     */
    public static void removeProblemsFor(final IResource resource) {

        try {
            if (resource != null && resource.exists()) {
                resource.deleteMarkers(ProblemMarkerTag, false, IResource.DEPTH_INFINITE);
            }
        }
        catch (CoreException e) {
            // ignore
        }
    }

    /**
     * Returns true when there is no listing path to refresh, false when the folder is missing or
     * the refresh throws, and true after a refresh that succeeds. The found member is cast to
     * IContainer, so listPath is expected to name a folder or the project.
     */
    protected boolean refreshListingDirectory(final IProject project, final IProgressMonitor monitor) {

        if (listPath == null) {
            return true;
        }
        try {
            IContainer results = (IContainer) project.getWorkspace().getRoot().findMember(listPath);
            if (results == null || !results.exists()) {
                return false;
            }
            results.refreshLocal(IResource.DEPTH_ONE, monitor);
            return true;
        }
        catch (CoreException e) {

            CobolCore.log(e);
            return false;
        }
    }

    /**
     * Builds a table with a single entry holding this project's delta, or returns null when
     * getDelta has none, and the caller then runs a full build. The subtask text is cleared on
     * both outcomes.
     */
    protected Hashtable<IProject, IResourceDelta> checkIncrementalBuild(final IProgressMonitor monitor) throws CoreException {

        Hashtable<IProject, IResourceDelta> deltas = new Hashtable<IProject, IResourceDelta>(11);
        // the deltas are only collected for the current project
        IProject project = getProject();

        if (monitor != null) {
            monitor.subTask(CobolCore.getResourceString(BUILD_MONITOR_READING_RESOURCE_CHANGE) + ": " + project.getName());
        }
        IResourceDelta delta = getDelta(project);

        // Debug trace that lists only the top-level affected children of the delta.
        if (CobolCore.debugMode && delta != null) {
            debug("checkIncrementalBuild(): delta=" + delta + ". delta.getFullPath()=" + delta.getFullPath() + ". children=");

            IResourceDelta[] kids = delta.getAffectedChildren();
            for (int i = 0; i < kids.length; i++) {
                IResourceDelta child = kids[i];

                debug("checkIncrementalBuild(): child=" + child.getFullPath() + ", ");
            }
        }

        if (delta == null) {
            if (monitor != null) {
                monitor.subTask("");
            }
            return null;
        }
        deltas.put(project, delta);
        if (monitor != null) {
            monitor.subTask("");
        }
        return deltas;
    }

    /**
     * Turns a user cancel into OperationCanceledException; buildCobolFile calls it before every
     * compile, so a cancel takes effect between files.
     */
    protected void checkCanceled(final IProgressMonitor monitor) {

        if (monitor != null && monitor.isCanceled()) {
            throw new OperationCanceledException();
        }
    }

    /**
     * Clear the files in the intermediate folder of the project, where the
     * intermediate java source is generated from the COBOL.
     * 
     * @param project
     *            IProject - the project whose files are inside the folder to be
     *            cleaned
     * @param monitor
     *            IProgressMonitor - the progress monitor.
     * @return boolean - true if succeeded (and the folder is now empty), false
     *         if the clearing of the intermediate/temporary folder failed for
     *         some reason.
     */
    private boolean clearBuildIntermediateFolder(final IProject project, final IProgressMonitor monitor) {

        // The path is refused if it resolves to nothing or to the project itself, so a bad
        // destPath can never lead to the project's own contents being deleted.
        IResource folderResource = project.getWorkspace().getRoot().findMember(destPath);
        if (folderResource == null || (folderResource instanceof IProject)) {
            CobolCore.log("ERROR: intermediate folder cannot be null or the project folder, " + "folder=" + folderResource);
            return false;
        }
        else if (!(folderResource instanceof IFolder)) {
            CobolCore.log("ERROR: The build intermediate folder is not a folder, " + "resource=" + folderResource);
            return false;
        }
        IFolder destFolder = (IFolder) folderResource;
        if (destFolder == null || !destFolder.exists()) {
            CobolCore.log("ERROR: The build intermediate folder is null or does not exist, " + "folder=" + destFolder);
            return false;
        }
        try {
            // Workspace children are deleted first through the resource API, forced so that files
            // out of sync are removed too. Anything still on disk is then deleted directly with
            // java.io.File, which removes plain files and empty directories.
            IResource[] children = destFolder.members();
            if (children != null) {
                for (IResource child : children) {
                    child.delete(true, null);
                }
            }
            File destFile = new File(destFolder.getLocation().toString());
            if (destFile.isDirectory()) {
                String[] names = destFile.list();
                for (int i = 0; i < names.length; i++) {
                    new File(destFile, names[i]).delete();
                }
            }
        }
        catch (Exception e) {
            CobolCore.log(e);
            return false;
        }
        // Reached only when no step threw.
        return true;
    }

    /**
     * Determine if the IResource is a COBOL Source file and a file that is
     * inside the COBOL source directory so that it will be in the build path.
     * 
     * @return boolean - true if it is a Cobol source file and that it is within
     *         the project build path, false otherwise.
     */
    private boolean isCobolFileAndInBuildPath(final IResource resource) {

        if (resource != null && resource.exists() && CobolCore.isCobolFile(resource)) {
            try {
                IProject project = resource.getProject();
                if (!project.exists()) {
                    return false;
                }
                // The source folder is looked up from the path recorded with CobolCore, which
                // cleanFolders sets again at the start of every build.
                IResource folderResource = CobolCore.getFolderResource(project, CobolCore.getCobolSourceFolder(project));
                if (folderResource == null) {
                    return false;
                }
                // The prefix test compares whole segments of full workspace paths: /P/cobol_source
                // is a prefix of /P/cobol_source/sub/a.cbl, so nested files count, but it is not a
                // prefix of /P/cobol_source2/a.cbl or /P/copylib/a.cpy.
                return folderResource.getFullPath().isPrefixOf(resource.getFullPath());
            }
            catch (Exception e) {
                CobolCore.log(e);
            }
        }
        return false;
    }

    /**
     * Order matters. Classpath variables are set once per builder instance, then the intermediate
     * folder is emptied, the tables are cleared and all COBOL markers are removed, all before the
     * tree walk, so output and problems left by deleted sources do not survive. The tables are
     * saved in the finally block even when the walk is cancelled or fails.
     */
    protected void fullBuild(final Compiler compiler, final IProgressMonitor monitor) throws CoreException {

        IProject project = getProject();

        if (CobolCore.debugMode) {
            debug("fullBuild(final Compiler compiler, final IProgressMonitor monitor): compiler=" + compiler + ". monitor=" + monitor + ". project=" + project
                    + ". name=" + project.getName());
        }

        if (monitor != null) {
            monitor.beginTask(CobolCore.getResourceString(BUILD_MONITOR_BUILDING_PROJECT) + ": " + project.getName(), IProgressMonitor.UNKNOWN);
        }

        // Initialize the classpath variables once
        if (cpvInit == null) {
            // This is an instance field, so every new builder instance runs the initialization
            // again on its first full build.
            cpvInit = new ClasspathVariableInitializer();
            cpvInit.updateClasspathVariables((monitor != null) ? monitor : new NullProgressMonitor());
        }

        // Clear the intermediate folder...
        clearBuildIntermediateFolder(project, monitor);

        // reset the project info tables
        if (projectInfo != null) {
            projectInfo.clearTables();
        }

        CompilationResult.deleteAllCobolMarkers(project);

        // only the current project
        try {

            IResourceVisitor visitor = new IResourceVisitor() {

                @Override
                public boolean visit(final IResource resource) {

                    boolean isFile = (resource.getType() & IResource.FILE) == IResource.FILE;

                    if (CobolCore.debugMode) {
                        debug("fullBuild(final Compiler compiler, final IProgressMonitor monitor): visit(IResource resource): " + "resource=" + resource
                                + ". isFile=" + isFile + ". ");
                    }
                    // Containers always return true so the walk goes down into them. Each file is
                    // tested, and only COBOL files under the source folder are compiled, at any
                    // depth.
                    if (!isFile) {
                        return true;
                    }
                    if (isCobolFileAndInBuildPath(resource)) {

                        if (CobolCore.debugMode) {
                            debug("fullBuild(final Compiler compiler, final " + "IProgressMonitor monitor): " + "visit(IResource resource): " + "resource=" + resource
                                    + ". isFile=" + isFile + ". " + "isCobolFileAndInBuildPath(resource) is true");
                        }
                        buildCobolFile(compiler, resource, monitor);
                    }
                    return true;
                }
            };

            project.accept(visitor);
        }
        catch (OperationCanceledException e) {
            // Throws a new cancel exception so the platform sees that the build was cancelled; the
            // finally block still saves the tables and closes the monitor.
            throw new OperationCanceledException();
        }
        finally {
            if (projectInfo != null) {
                projectInfo.saveTables();
            }
            if (monitor != null) {
                monitor.subTask(CobolCore.getResourceString(BUILD_MONITOR_BUILD_COMPLETED));
                monitor.done();
            }
        }
    }

    /**
     * A resource counts as a copyfile only when the project tables list sources that include it;
     * with no project info, nothing counts.
     */
    protected boolean isCopyfile(final IResource resource) {

        IResource sources[] = getCopyfileSources(resource);
        return (sources != null);
    }

    protected IResource[] getCopyfileSources(final IResource resource) {

        if (CobolCore.debugMode) {
            debug("getCopyfileSources(IResource copyfile): ");
        }
        // Null when the resource or projectInfo is null, or whenever the tables return null for
        // this resource.
        return (resource != null && projectInfo != null) ? projectInfo.getCopyfileSources(resource) : null;
    }

    /**
     * Empties the queue in place, keeping the Vector for later builds.
     */
    protected void removeAllCopyfilesFromBuildList() {

        if (copyfileList == null) {
            return;
        }
        else {
            copyfileList.removeAllElements();
        }
    }

    /**
     * The queue is created on first use and does not filter duplicates, so a copyfile queued twice
     * is processed twice.
     */
    protected void addCopyfileToBuildList(final IResource copyfile) {

        if (copyfileList == null) {
            copyfileList = new Vector<IResource>();
        }
        copyfileList.addElement(copyfile);
    }

    /**
     * Decides whether a source's output is at least as new as the given time. It takes only the
     * first target from the tables and compares the newest local-history state of that target.
     * Example: a copyfile stamped 1000 and a target stamped 1200 gives true, so the compile is
     * skipped; a target stamped 900 gives false. Any missing piece or any exception yields false,
     * which forces a rebuild.
     */
    protected boolean hasBeenBuilt(final long timestamp, final IResource resource, final IProgressMonitor monitor) {

        try {
            if (resource != null && projectInfo != null) {
                String targets[] = projectInfo.getSourceTargets(resource);
                if (targets == null || targets.length == 0) {
                    return false;
                }
                IResource target = projectInfo.getResource(targets[0]);
                if (target == null || !target.exists()) {
                    return false;
                }
                IFileState states[] = ((IFile) target).getHistory(monitor);
                if (states == null || states.length == 0) {
                    return false;
                }
                // states[0] is the newest history entry, because getHistory lists states from most
                // recent to oldest.
                return (states[0].getModificationTime() >= timestamp);
            }
        }
        catch (Exception e) {
            // return false conservatively
        }
        return false;
    }

    /**
     * Empties copyfileList, unless cancelled. For each queued copyfile it reads the copyfile's
     * newest local-history time and compiles every including source whose target is older. A
     * completion event fires for each copyfile processed.
     */
    protected void buildCopyfileResourcesIfNecessary(final Compiler compiler, final IProgressMonitor monitor) {

        if (CobolCore.debugMode) {
            CobolCore.debug("CobolBuilder.buildCopyfileResourcesIfNecessary(Compiler,IProgressMonitor)");
        }

        if (copyfileList == null) {
            return;
        }
        int len = copyfileList.size();
        if (len == 0) {
            return;
        }
        for (int i = 0; i < len; i++) {
            // Assumes every queued resource is an IFile, since buildDelta and buildResource queue
            // only file resources.
            IResource resource = copyfileList.elementAt(i);
            try {
                IFileState states[] = ((IFile) resource).getHistory(monitor);
                if (states == null || states.length == 0) {
                    // A copyfile with no local history has no time to compare against, so its
                    // sources are not rebuilt and no event fires for it.
                    continue;
                }
                // Only rebuild sources not built since the copyfile changed
                long timestamp = states[0].getModificationTime();
                IResource sources[] = getCopyfileSources(resource);

                if (sources == null) {
                    continue;
                }
                for (IResource source : sources) {
                    if (source != null) {
                        if (!hasBeenBuilt(timestamp, source, monitor)) {
                            buildCobolFile(compiler, source, monitor);
                        }
                    }
                }
            }
            catch (OperationCanceledException e) {
                // A cancel reaches the platform and leaves the queue for the next build.
                throw e;
            }
            catch (Exception e) {
                // An exception ends the work on this copyfile without firing its event; the
                // copyfiles after it are still processed.
                CobolCore.log(e);
                continue;
            }
            // notify the build completion listeners
            CobolCore._fireBuildCompletionEvent(this, resource);
        }
        // Emptied on every normal exit, so the next build starts with an empty queue.
        removeAllCopyfilesFromBuildList();
    }

    /**
     * Compiles one file and records the outcome. Cancellation is checked first, so a cancelled
     * build throws before this file is compiled.
     */
    protected void buildCobolFile(final Compiler compiler, final IResource cobolFile, final IProgressMonitor monitor) {

        if (CobolCore.debugMode) {

            debug("buildCobolFile(Compiler compiler, IResource resource, " + "IProgressMonitor monitor): compiler=" + compiler + ". "
                    + "resource=" + cobolFile + ". monitor=" + monitor);
        }
        CompilationResult result = null;
        checkCanceled(monitor);
        if (monitor != null) {
            monitor.subTask(CobolCore.getResourceString(BUILD_MONITOR_BUILDING_COBOL_FILE) + ": " + cobolFile.getName());
        }

        result = compiler.compile(cobolFile);

        // fire immediately, do not wait until the end
        CobolCore._fireBuildCompletionEvent(this, cobolFile);

        if (result == null) {
            try {
                String message = CobolCore.getResourceString(SEVERE_ERROR_IN_BUILD);
                // A null result becomes a single problem on the file's OS path, carrying the
                // severe-error message, with no source line; no problem count is added to
                // numberOfProblems in this case.
                IProblem problem = compiler.getProblemFactory().createProblem(cobolFile.getLocation().toOSString(), -1, message, IProblem.SEVERITY_SEVERE_ERROR, -1, -1,
                        0);

                if (CobolCore.debugMode) {
                    debug("buildCobolFile(Compiler compiler, IResource resource, " + "IProgressMonitor monitor): result == null, so SEVERE ERROR: " + "message="
                            + message + ". problem=" + problem + ". ");
                }

                CompilationResult.createMarkerFromProblem(cobolFile, problem);
            }
            catch (Exception e) {
                if (CobolCore.debugMode) {
                    debug("buildCobolFile(Compiler compiler, IResource resource, " + "IProgressMonitor monitor): Exception e=" + e + ". ");
                }
                CobolCore.log(e);
            }
            return;
        }
        // The problem count is added before refreshMarkers updates the file's markers.
        numberOfProblems += result.getProblemCount();
        result.refreshMarkers();
    }

    /**
     * Walks a delta depth-first. A CHANGED entry counts only when it carries the CONTENT flag, so
     * changes that touch only markers or properties are ignored. COBOL sources in the build path
     * are compiled unless removed; known copyfiles are queued so their including sources are
     * rebuilt after the walk.
     */
    protected void buildDelta(final Compiler compiler, final IResourceDelta change, final IProgressMonitor monitor) {

        if (CobolCore.debugMode) {
            CobolCore.debug("CobolBuilder.buildDelta(Compiler,IResourceDelta," + "IProgressMonitor): compiler=" + compiler + ". change=" + change + ".");
        }
        if (change == null) {
            return;
        }
        int kind = change.getKind();
        boolean added = (kind == IResourceDelta.ADDED) ? true : false;
        boolean removed = (kind == IResourceDelta.REMOVED) ? true : false;
        boolean changed = (kind == IResourceDelta.CHANGED) ? true : false;
        int flags = change.getFlags();
        changed = changed && ((flags & IResourceDelta.CONTENT) != 0);
        IResource resource = change.getResource();
        boolean isFile = (resource.getType() & IResource.FILE) == IResource.FILE;
        if (CobolCore.debugMode) {
            debug("buildDelta(): resource being visited for build: " + resource + ", " + "isFile? " + isFile + ", " + "isAdded? " + added + ", " + "isRemove="
                    + removed + ", " + "isChanged? " + changed);
        }
        if (isFile) {
            // By operator precedence this reads as (save build, a file save pending, and changed
            // or added) or (not a save build, and added, removed or changed). Example: in a save
            // build a removed file matches neither side and is skipped.
            if (isSaveBuild && CobolCore.isCobolFileSave() && (changed || added) || !isSaveBuild && (added || removed || changed)) {
                if (isCobolFileAndInBuildPath(resource)) {
                    if (CobolCore.debugMode) {
                        debug("buildDelta(): Is COBOL file...");
                    }
                    if (!removed) {

                        if (CobolCore.debugMode) {
                            debug("buildDelta(): Calling buildCobolFile()...");
                        }
                        buildCobolFile(compiler, resource, monitor);
                    }
                }
                else if (isCopyfile(resource)) {
                    if (CobolCore.debugMode) {
                        debug("buildDelta(): Calling addCopyfileToBuildList()...");
                    }
                    addCopyfileToBuildList(resource);
                }
            }
        }
        // Children are visited even when this node was filtered out or is not a file, so the whole
        // subtree is always walked.
        IResourceDelta[] children = change.getAffectedChildren();
        for (int i = 0; i < children.length; i++) {
            buildDelta(compiler, children[i], monitor);
        }
    }

    /**
     * Counterpart of buildDelta for a single resource, with no filtering by kind. An in-path COBOL
     * file is compiled, a known copyfile is queued, and anything else, folders included, is
     * ignored without going into its children.
     */
    protected void buildResource(final Compiler compiler, final IResource resource, final IProgressMonitor monitor) {

        if (CobolCore.debugMode) {
            CobolCore.debug("CobolBuilder.buildResource(Compiler, IResource, " + "IProgressMonitor): compiler=" + compiler + ".");
        }
        if (resource == null) {
            return;
        }
        boolean isFile = (resource.getType() & IResource.FILE) == IResource.FILE;
        if (CobolCore.debugMode) {
            debug("buildResource(): resource being visited for build: " + resource + ", " + "isFile? " + isFile);
        }
        if (isFile) {
            if (isCobolFileAndInBuildPath(resource)) {
                if (CobolCore.debugMode) {
                    debug("buildResource(): Is COBOL file...");
                }
                if (CobolCore.debugMode) {
                    debug("buildResource(): Calling buildCobolFile()...");
                }
                buildCobolFile(compiler, resource, monitor);
            }
            else if (isCopyfile(resource)) {
                if (CobolCore.debugMode) {
                    debug("buildResource(): Calling addCopyfileToBuildList()...");
                }
                addCopyfileToBuildList(resource);
            }
        }
    }

    /**
     * Runs every delta in the table, which holds only this project's delta. Sources that include
     * changed copyfiles are rebuilt last, after all direct compiles, so hasBeenBuilt can see
     * targets written earlier in the same pass.
     */
    protected void incrementalBuild(final Compiler compiler, final Hashtable<IProject, IResourceDelta> deltas, final IProgressMonitor monitor) throws CoreException {

        IProject project = getProject();

        if (CobolCore.debugMode) {
            debug("incrementalBuild(): INCREMENTAL build of: " + project.getName());
        }
        if (monitor != null) {
            monitor.beginTask(CobolCore.getResourceString(BUILD_MONITOR_BUILDING_PROJECT) + ": " + project.getName(), IProgressMonitor.UNKNOWN);
        }

        try {
            Enumeration<IResourceDelta> enm = deltas.elements();
            while (enm.hasMoreElements()) {
                buildDelta(compiler, enm.nextElement(), monitor);
            }

            // build the sources that include changed copyfiles last
            buildCopyfileResourcesIfNecessary(compiler, monitor);
        }
        catch (OperationCanceledException e) {
            // A new cancel exception is thrown; the finally block still marks the monitor as done.
            throw new OperationCanceledException();
        }
        finally {
            if (monitor != null) {
                monitor.subTask(CobolCore.getResourceString(BUILD_MONITOR_BUILD_COMPLETED));
                monitor.done();
            }
        }
    }

    /**
     * Runs at the start of every build. It makes sure the eight standard folders exist and records
     * their full paths with CobolCore, replacing whatever paths were recorded before.
     */
    private void cleanFolders() {

        if (CobolCore.debugMode) {
            CobolCore.debug("CobolBuilder.cleanFolders(): ");
        }
        // Creation failures are already caught segment by segment inside createProjectFolder, so
        // an existing folder does not stop the folders after it.
        try {
            createProjectFolder(getProjectPathWithFolder(COBOL_SOURCE_FOLDER));
            createProjectFolder(getProjectPathWithFolder(COPYLIB_FOLDER));
            createProjectFolder(getProjectPathWithFolder(JAVA_SOURCE_FOLDER));
            createProjectFolder(getProjectPathWithFolder(RESOURCES_FOLDER));
            createProjectFolder(getProjectPathWithFolder(LISTING_FOLDER));
            createProjectFolder(getProjectPathWithFolder(INTERMEDIATE_FOLDER));
            createProjectFolder(getProjectPathWithFolder(BUILD_OUTPUT_FOLDER));
            createProjectFolder(getProjectPathWithFolder(WORKING_DIR_FOLDER));
        }
        catch (CoreException e) {
            // folder probably just already exists
            if (CobolCore.debugMode) {
                CobolCore.debug("CobolBuilder.cleanFolders(): catch CoreException. " + "Folder probably already exists. ");
            }
        }
        IProject project = getProject();

        // Example: project P gives "/P/", so the source folder is recorded as "/P/cobol_source".
        String proj = project.getFullPath().toString() + '/';
        if (CobolCore.debugMode) {
            CobolCore.debug("CobolBuilder.cleanFolders(): proj=" + proj + ". To do " + "CobolCore.setCobolSourceFolder(myProject, " + " proj + "
                    + "COBOL_SOURCE_FOLDER).");

        }
        CobolCore.setCobolSourceFolder(project, proj + COBOL_SOURCE_FOLDER);
        CobolCore.setJavaSourceFolder(project, proj + JAVA_SOURCE_FOLDER);
        CobolCore.setBuildIntermediateFolder(project, proj + INTERMEDIATE_FOLDER);
        CobolCore.setCopylibFolder(project, proj + COPYLIB_FOLDER);
        CobolCore.setResourcesFolder(project, proj + RESOURCES_FOLDER);
        CobolCore.setListingFolder(project, proj + LISTING_FOLDER);
        CobolCore.setBuildOutputFolder(project, proj + BUILD_OUTPUT_FOLDER);
        CobolCore.setWorkingDirFolder(project, proj + WORKING_DIR_FOLDER);
    }

    /**
     * Creates each folder along the path below the project, skipping segment 0, which is the
     * project name. Example: /P/listing has segments [P, listing] and creates only P/listing. An
     * existing folder makes create throw; that is caught and the walk goes on. Returns the deepest
     * folder handle, or null when the path holds only the project segment.
     */
    private final IFolder createProjectFolder(final IPath projectFolder) throws CoreException {

        if (CobolCore.debugMode) {
            CobolCore.debug("CobolBuilder.createProjectFolder(IPath): " + "path=" + projectFolder.toString() + ". ");
        }
        /*
         * projectFolder must have the project name in it
         */
        IProject project = getProject();
        if (project == null) {
            return null;
        }

        final String segments[] = projectFolder.segments();

        if (segments == null) {
            return null;
        }

        int len = segments.length;
        IFolder curFolder = null;
        for (int i = 1; i < len; i++) {
            if (curFolder == null) {
                curFolder = project.getFolder(segments[i]);
            }
            else {
                curFolder = curFolder.getFolder(segments[i]);
            }
            try {
                curFolder.create(false, true, null);
            }
            catch (CoreException e) {
                if (CobolCore.debugMode) {
                    CobolCore.debug("CobolBuilder.createProjectFolder(IPath): catch CoreException. " + "Folder probably just already exists. ");
                }
            }
        }
        return curFolder;
    }

    /**
     * Returns the project's full path with the folder name appended, for example /P/listing, or
     * null when there is no project.
     */
    private IPath getProjectPathWithFolder(final String folder) {

        IProject project = getProject();
        if (project == null) {
            return null;
        }

        return project.getFullPath().append('/' + folder);
    }
}
