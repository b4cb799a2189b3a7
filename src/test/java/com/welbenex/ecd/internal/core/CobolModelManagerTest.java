/*
 * Drives a real workspace through resource changes and checks how the COBOL model reacts to each
 * one. It covers initial property values on new projects and sources, and the removal of outputs,
 * markers and table entries when a source or copybook is deleted or moved. It also covers
 * rebuilding under a new name, visiting a renamed project's delta, saving the tables file and
 * looking up the model's project. Most tests start from buildHello, and each test waits for the
 * auto-build before asserting. The shared projects are deleted after every test.
 */
package com.welbenex.ecd.internal.core;

import static com.welbenex.ecd.core.CobolTestSupport.WORKSPACE;
import static com.welbenex.ecd.core.CobolTestSupport.createCobolProject;
import static com.welbenex.ecd.core.CobolTestSupport.problems;
import static com.welbenex.ecd.core.CobolTestSupport.program;
import static com.welbenex.ecd.core.CobolTestSupport.waitForBuild;
import static com.welbenex.ecd.core.CobolTestSupport.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CobolProjectInfo;
import com.welbenex.ecd.core.CobolTestSupport;
import com.welbenex.ecd.core.ICobolProject;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.QualifiedName;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class CobolModelManagerTest {

	/**
	 * This is the persistent property that holds the listing option. The asserts expect "true"
	 * wherever initial values were applied.
	 */
	private static final QualifiedName LISTING = new QualifiedName(CobolCore.PLUGIN_ID, "elastic_cobol_setting.listing.list.value");

	/**
	 * The compiler ignores text past column 72 and reports a warning for it. A copybook holding
	 * this line therefore carries exactly one warning, which arises while a source that copies it
	 * is compiled.
	 */
	private static final String LONG_LINE = "       01 CUST-NAME PIC X(30).                                          TOO LONG\n";

	private IProject project;
	private IFile copybook;
	private IFile hello;
	private IFile java;

	@AfterEach
	public void deleteProjects() throws Exception {
		CobolTestSupport.deleteProjects();
	}

	/** A source HELLO built with a copybook that carries a warning, and its Java file and source map. */
	private void buildHello(String name) throws Exception {
		project = createCobolProject(name);
		copybook = write(project, "copylib/custrec.cpy", LONG_LINE);
		hello = write(project, "cobol_source/hello.cbl", program("HELLO", "COPY custrec."));
		waitForBuild();
		java = project.getFile("intermediate_java_code/HELLO.java");
		// This builds a second time after the source map is added beside the Java output, so later
		// tests can check that the map is removed along with the source.
		write(project, "intermediate_java_code/HELLO.java.smap", "SMAP\n");
		waitForBuild();
		assertTrue(java.exists());
		assertEquals(1, problems(copybook).length);
	}

	@Test
	public void newCobolProjectAndFileGetTheInitialValues() throws Exception {
		// Creating the project with the nature set by hand shows that opening it, with no source
		// present yet, already sets the project-level listing value.
		project = WORKSPACE.getRoot().getProject("Initial");
		IProjectDescription description = WORKSPACE.newProjectDescription("Initial");
		description.setNatureIds(new String[] { CobolCore.NATURE_ID });
		project.create(description, null);
		project.open(null);
		waitForBuild();
		assertEquals("true", project.getPersistentProperty(LISTING));
		IFile file = write(project, "a.cbl", "");
		IFile other = write(project, "a.txt", "");
		waitForBuild();
		assertEquals("true", file.getPersistentProperty(LISTING));
		// Only the .cbl file gets the file-level initial value; the .txt file is left without the
		// property.
		assertNull(other.getPersistentProperty(LISTING));
	}

	@Test
	public void deletedSourceLosesItsOutputMarkersAndTableEntries() throws Exception {
		buildHello("Delete");
		CobolProjectInfo info = CobolCore.getProjectInfo(project);
		// The tables can also be queried by a source's file-system path string, so the path is
		// captured before the source is deleted.
		String helloPath = hello.getLocation().toOSString();
		hello.delete(true, null);
		waitForBuild();
		assertFalse(java.exists());
		assertFalse(project.getFile("intermediate_java_code/HELLO.java.smap").exists());
		// The copybook's warning came from compiling HELLO, so deleting HELLO must clear it even
		// though the copybook itself is unchanged.
		assertEquals(0, problems(copybook).length);
		assertNull(info.getSourceTargets(helloPath));
		assertNull(info.getCopyfileSources(copybook));
	}

	@Test
	public void renamedSourceIsRebuiltUnderItsNewName() throws Exception {
		buildHello("Rename");
		CobolProjectInfo info = CobolCore.getProjectInfo(project);
		String oldPath = hello.getLocation().toOSString();
		hello.move(hello.getFullPath().removeLastSegments(1).append("greeting.cbl"), true, null);
		waitForBuild();
		IFile renamed = project.getFile("cobol_source/greeting.cbl");
		assertNull(info.getSourceTargets(oldPath));
		// The target keeps the old Java file name because the class name comes from the
		// PROGRAM-ID, not from the source file name. Only the key under which the target is stored
		// moves to greeting.cbl.
		assertArrayEquals(new String[] { java.getLocation().toOSString() }, info.getSourceTargets(renamed));
		assertArrayEquals(new IResource[] { renamed }, info.getCopyfileSources(copybook));
		assertTrue(java.exists());
	}

	@Test
	public void renamedCobolProjectIsVisitedToTheEnd() throws Exception {
		buildHello("OldName");
		IProjectDescription description = project.getDescription();
		description.setName("NewName");
		IProject renamed = WORKSPACE.getRoot().getProject("NewName");
		// Running both steps as one workspace operation puts the project move and a file added
		// under the new name into a single delta. The added file only gets its initial value if
		// the visitor goes on past the renamed project.
		WORKSPACE.run(monitor -> {
			project.move(description, true, null);
			write(renamed, "cobol_source/added.cbl", "");
		}, null);
		waitForBuild();
		assertEquals("true", renamed.getFile("cobol_source/added.cbl").getPersistentProperty(LISTING));
	}

	@Test
	public void deletedCopybookIsDroppedAndItsSourcesRebuilt() throws Exception {
		buildHello("DeleteCopybook");
		CobolProjectInfo info = CobolCore.getProjectInfo(project);
		copybook.delete(true, null);
		waitForBuild();
		assertNull(info.getCopyfileSources(copybook));
		IMarker[] markers = problems(hello);
		assertEquals(1, markers.length);
		// HELLO is rebuilt without its copybook, so it gains a not-found error that names custrec.
		// Because of that error no Java file is written, and the old one is gone.
		assertTrue(markers[0].getAttribute(IMarker.MESSAGE, "").contains("custrec"));
		assertFalse(java.exists());
	}

	@Test
	public void movedCopybookIsDroppedAndItsSourcesRebuilt() throws Exception {
		buildHello("MoveCopybook");
		CobolProjectInfo info = CobolCore.getProjectInfo(project);
		// The project root is outside the copy library folder, so the compiler no longer finds
		// custrec and the result matches a deletion.
		copybook.move(project.getFullPath().append("custrec.cpy"), true, null);
		waitForBuild();
		assertNull(info.getCopyfileSources(copybook));
		assertEquals(1, problems(hello).length);
		assertFalse(java.exists());
	}

	@Test
	public void fullSaveWritesTheTablesOfOpenCobolProjects() throws Exception {
		buildHello("Save");
		File tables = project.getLocation().append(".ecobol_project").toFile();
		// The tables file is deleted and one entry is added, so only the full save can bring the
		// file back.
		tables.delete();
		CobolCore.getProjectInfo(project).addCopyfileSource("/lib/a.cpy", "/src/a.cbl");
		WORKSPACE.save(true, null);
		assertTrue(tables.exists());
	}

	@Test
	public void cobolModelGivesTheProjectAndItsTables() throws Exception {
		project = createCobolProject("Model");
		// The model is looked up from the workspace, and its project wrapper hands back the same
		// project and tables object that CobolCore gives.
		ICobolProject cobolProject = CobolModelManager.getCobolModel(WORKSPACE).getCobolProject(project);
		assertSame(project, cobolProject.getProject());
		assertSame(CobolCore.getProjectInfo(project), cobolProject.getProjectInfo());
	}
}
