/*
 * Checks what automatic and explicit builds do after edits. Added or changed sources are
 * recompiled, and a source whose COPY fails loses its Java file. Sources are rebuilt when a
 * copybook they copy changes. A pending file save narrows a build to that file, or to the sources
 * that copy it. It also covers cancellation during that rebuild, cleaning the intermediate folder,
 * and the completion events sent for each compiled file. The pending save is cleared after each
 * test so it cannot narrow a later build.
 */
package com.welbenex.ecd.internal.core.builder.impl;

import static com.welbenex.ecd.core.CobolTestSupport.LOGGED;
import static com.welbenex.ecd.core.CobolTestSupport.WORKSPACE;
import static com.welbenex.ecd.core.CobolTestSupport.createCobolProject;
import static com.welbenex.ecd.core.CobolTestSupport.createProject;
import static com.welbenex.ecd.core.CobolTestSupport.problems;
import static com.welbenex.ecd.core.CobolTestSupport.program;
import static com.welbenex.ecd.core.CobolTestSupport.read;
import static com.welbenex.ecd.core.CobolTestSupport.waitForBuild;
import static com.welbenex.ecd.core.CobolTestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.ecd.core.CobolBuildCompletionListener;
import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CobolTestSupport;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class IncrementalBuildTest {

	@AfterEach
	public void deleteProjects() throws Exception {
		CobolCore.setCobolFileSave(null);
		CobolTestSupport.deleteProjects();
	}

	@Test
	public void addedAndEditedSourcesAreCompiled() throws Exception {
		IProject project = createCobolProject("Incremental");
		IFile hello = write(project, "cobol_source/hello.cbl", program("HELLO", "DISPLAY \"One\"."));
		waitForBuild();
		IFile java = project.getFile("intermediate_java_code/HELLO.java");
		assertTrue(read(java).contains("\"One\""));

		// Rewriting the same source triggers an incremental build, which replaces the Java text.
		write(project, "cobol_source/hello.cbl", program("HELLO", "DISPLAY \"Two\"."));
		waitForBuild();
		assertTrue(read(java).contains("\"Two\""));

		write(project, "cobol_source/hello.cbl", program("HELLO", "COPY nowhere."));
		waitForBuild();
		// A COPY that cannot be resolved is an error, so the earlier Java file is removed and one
		// marker is left.
		assertFalse(java.exists());
		assertEquals(1, problems(hello).length);
	}

	@Test
	public void editedCopybookRebuildsTheSourcesThatIncludeIt() throws Exception {
		IProject project = createCobolProject("Copybook");
		write(project, "copylib/greet.cpy", "           DISPLAY \"v1\".\n");
		write(project, "cobol_source/hello.cbl", program("HELLO", "COPY greet."));
		waitForBuild();
		IFile java = project.getFile("intermediate_java_code/HELLO.java");
		assertTrue(read(java).contains("\"v1\""));

		// Only the copybook changes here; the copyfile table leads the build back to HELLO, which
		// picks up the new text.
		write(project, "copylib/greet.cpy", "           DISPLAY \"v2\".\n");
		waitForBuild();
		assertTrue(read(java).contains("\"v2\""));
	}

	@Test
	public void pendingFileSaveBuildsOnlyThatFile() throws Exception {
		IProject project = createCobolProject("Save");
		write(project, "copylib/greet.cpy", "           DISPLAY \"v1\".\n");
		IFile a = write(project, "cobol_source/a.cbl", program("A", "COPY greet."));
		write(project, "cobol_source/b.cbl", program("B", "STOP RUN."));
		waitForBuild();
		IFile javaA = project.getFile("intermediate_java_code/A.java");
		IFile javaB = project.getFile("intermediate_java_code/B.java");

		// With a pending save on A, the full build after both Java files are deleted recreates
		// only A's output and leaves B's missing.
		CobolCore.setCobolFileSave(a);
		javaA.delete(true, null);
		javaB.delete(true, null);
		waitForBuild();
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		assertTrue(javaA.exists());
		assertFalse(javaB.exists());

		IFile copybook = project.getFile("copylib/greet.cpy");
		// A pending save on a copybook rebuilds the sources that copy it, so A is compiled with
		// the v2 text.
		CobolCore.setCobolFileSave(copybook);
		write(project, "copylib/greet.cpy", "           DISPLAY \"v2\".\n");
		waitForBuild();
		assertTrue(read(javaA).contains("\"v2\""));
	}

	@Test
	public void cancelWhileRebuildingTheIncludingSourcesReachesTheCaller() throws Exception {
		IProject project = createCobolProject("Cancel");
		IFile copybook = write(project, "copylib/greet.cpy", "           DISPLAY \"v1\".\n");
		write(project, "cobol_source/a.cbl", program("A", "COPY greet."));
		write(project, "cobol_source/b.cbl", program("B", "COPY greet."));
		waitForBuild();
		write(project, "copylib/greet.cpy", "           DISPLAY \"v2\".\n");
		waitForBuild();

		NullProgressMonitor monitor = new NullProgressMonitor();
		// The first completion event cancels the monitor, so the cancel arrives while the sources
		// that copy the copybook are still being rebuilt.
		CobolBuildCompletionListener listener = event -> monitor.setCanceled(true);
		CobolCore.setCobolFileSave(copybook);
		CobolCore.addBuildCompletionListener(listener);
		// The log is emptied so that only this build's entries are checked. The cancel must reach
		// the caller as OperationCanceledException without anything being logged.
		LOGGED.clear();
		try {
			assertThrows(OperationCanceledException.class, () -> project.build(IncrementalProjectBuilder.FULL_BUILD, monitor));
		}
		finally {
			CobolCore.removeBuildCompletionListener(listener);
		}
		assertTrue(LOGGED.isEmpty(), LOGGED.toString());
	}

	@Test
	public void cleanEmptiesTheIntermediateFolder() throws Exception {
		IProject project = createCobolProject("Clean");
		write(project, "cobol_source/hello.cbl", program("HELLO", "STOP RUN."));
		waitForBuild();
		// After building, the intermediate folder holds a single member, and the clean build
		// empties it.
		assertEquals(1, project.getFolder("intermediate_java_code").members().length);
		project.build(IncrementalProjectBuilder.CLEAN_BUILD, null);
		assertEquals(0, project.getFolder("intermediate_java_code").members().length);

		// a project never built (auto-build off, as in a new workspace) has nothing to clean
		IWorkspaceDescription description = WORKSPACE.getDescription();
		description.setAutoBuilding(false);
		WORKSPACE.setDescription(description);
		try {
			// The clean build must finish without an exception even though no build output exists
			// yet.
			createProject("NeverBuilt", true).build(IncrementalProjectBuilder.CLEAN_BUILD, null);
		}
		finally {
			// Auto-build is turned back on in finally, because the other tests rely on
			// waitForBuild to see automatic builds.
			description.setAutoBuilding(true);
			WORKSPACE.setDescription(description);
		}
	}

	@Test
	public void listenersHearOfEachCompiledFile() throws Exception {
		IProject project = createCobolProject("Events");
		IFile a = write(project, "cobol_source/a.cbl", program("A", "STOP RUN."));
		IFile b = write(project, "cobol_source/b.cbl", program("B", "STOP RUN."));
		waitForBuild();
		Set<IResource> built = new HashSet<IResource>();
		// Events are gathered into a set, so the assert checks which files were reported, not how
		// many events arrived.
		CobolBuildCompletionListener listener = event -> built.add(event.getBuiltResource());
		CobolCore.addBuildCompletionListener(listener);
		try {
			project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		}
		finally {
			CobolCore.removeBuildCompletionListener(listener);
		}
		// The full build must report exactly the two compiled sources, A and B.
		assertEquals(Set.of(a, b), built);
	}
}
