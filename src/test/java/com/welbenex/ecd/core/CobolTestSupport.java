/*
 * Provides the helpers the test classes share, all working on the real workspace of the test
 * runtime. They create and delete projects, wait for builds, write and read files, find COBOL
 * problem markers and build program text. Loading the class attaches a log listener once; it
 * collects ERROR statuses in LOGGED, which tests clear before a step and check after it. The
 * create methods wait for builds to finish, so a test starts with the workspace idle.
 */
package com.welbenex.ecd.core;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Test helpers: COBOL projects in the real workspace of the test runtime.
 */
public class CobolTestSupport {

	public static final IWorkspace WORKSPACE = ResourcesPlugin.getWorkspace();

	/** Errors written to the platform log while a test runs. */
	public static final List<IStatus> LOGGED = new ArrayList<IStatus>();

	/**
	 * Only ERROR severity is kept; warnings and info are ignored.
	 */
	private static final ILogListener LOG_LISTENER = (status, plugin) -> {
		if (status.getSeverity() == IStatus.ERROR) {
			LOGGED.add(status);
		}
	};

	static {
		// Runs once, when the class is loaded, so the listener is added only once.
		Platform.addLogListener(LOG_LISTENER);
	}

	public static IProject createProject(String name, boolean cobol) throws CoreException {
		IProject project = WORKSPACE.getRoot().getProject(name);
		if (project.exists()) {
			// Projects left by an earlier run are deleted with their contents so that create does
			// not fail.
			project.delete(true, true, null);
		}
		project.create(null);
		project.open(null);
		if (cobol) {
			// as a user converts a project: setting the nature configures it (creating with it does not)
			IProjectDescription description = project.getDescription();
			description.setNatureIds(new String[] { CobolCore.NATURE_ID });
			project.setDescription(description, null);
		}
		// Waits for the auto-build that creating the project or adding the nature may start.
		waitForBuild();
		return project;
	}

	/** Creates a COBOL project and runs its first build, which lays out the standard folders. */
	public static IProject createCobolProject(String name) throws CoreException {
		IProject project = createProject(name, true);
		// The explicit full build runs whether auto-building is on or off.
		project.build(org.eclipse.core.resources.IncrementalProjectBuilder.FULL_BUILD, null);
		waitForBuild();
		return project;
	}

	public static void deleteProjects() throws CoreException {
		for (IProject project : WORKSPACE.getRoot().getProjects()) {
			// Contents are deleted on disk too, so a project created again starts empty.
			project.delete(true, true, null);
		}
	}

	public static void waitForBuild() {
		try {
			Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
			// An interrupted wait restores the thread's interrupt flag and returns without waiting
			// further.
			Job.getJobManager().join(ResourcesPlugin.FAMILY_MANUAL_BUILD, null);
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Writes a file through the workspace (keeping local history, as the editor does). */
	public static IFile write(IProject project, String path, String contents) throws CoreException {
		IFile file = project.getFile(path);
		ByteArrayInputStream in = new ByteArrayInputStream(contents.getBytes(StandardCharsets.UTF_8));
		if (file.exists()) {
			// FORCE overwrites even when the workspace is out of sync with the file on disk.
			file.setContents(in, IResource.FORCE | IResource.KEEP_HISTORY, null);
		}
		else {
			file.create(in, true, null);
		}
		return file;
	}

	public static String read(IResource resource) throws Exception {
		// Reads the file on disk directly, not through the workspace.
		return new String(Files.readAllBytes(resource.getLocation().toFile().toPath()), StandardCharsets.UTF_8);
	}

	public static IMarker[] problems(IResource resource) throws CoreException {
		// Covers the resource and all its descendants, but only the exact marker type, not its
		// subtypes.
		return resource.findMarkers(ICobolModelMarker.COBOL_MODEL_PROBLEM_MARKER, false, IResource.DEPTH_INFINITE);
	}

	public static String program(String name, String... statements) {
		StringBuilder text = new StringBuilder();
		// Fixed-format layout: seven spaces start the headers in column 8 (area A), and eleven
		// spaces start the statements in column 12 (area B). For example, program("P", "STOP
		// RUN.") ends with the line "           STOP RUN.".
		text.append("       IDENTIFICATION DIVISION.\n");
		text.append("       PROGRAM-ID. ").append(name).append(".\n");
		text.append("       PROCEDURE DIVISION.\n");
		for (String statement : statements) {
			text.append("           ").append(statement).append("\n");
		}
		return text.toString();
	}
}
