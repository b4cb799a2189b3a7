/*
 * Tests the plug-in against the workspace of the running test runtime. The tests check that the
 * model manager registered in start saves tables when a project closes, that adding and removing
 * the nature edits the build spec, and that the first full build creates the standard folders and
 * records their paths. They also check that every locale message resolves and that the
 * ELASTIC_COBOL_CORE classpath variable points at the plug-in folder. Every project is deleted
 * after each test.
 */
package com.welbenex.ecd.core;

import static com.welbenex.ecd.core.CobolTestSupport.LOGGED;
import static com.welbenex.ecd.core.CobolTestSupport.createCobolProject;
import static com.welbenex.ecd.core.CobolTestSupport.createProject;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.ecd.internal.core.CobolProject;

import java.io.File;
import java.lang.reflect.Field;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.JavaCore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class CobolCoreTest {

	@AfterEach
	public void deleteProjects() throws Exception {
		CobolTestSupport.deleteProjects();
	}

	@Test
	public void startRegistersTheModelManagerThatSavesTablesOnClose() throws Exception {
		IProject project = createCobolProject("Start");
		File tables = project.getLocation().append(".ecobol_project").toFile();
		// The table file is deleted first, so its existence after close can only come from the
		// close.
		tables.delete();
		CobolCore.getProjectInfo(project).addCopyfileSource("/lib/a.cpy", "/src/a.cbl");
		// Closing sends PRE_CLOSE to the manager, which writes the tables that were just changed.
		project.close(null);
		assertTrue(tables.exists());
		// A closed project is never reported as COBOL.
		assertFalse(CobolCore.isCobolProject(project));
	}

	@Test
	public void naturePutsTheBuilderOnTheBuildSpecAndTheBuildLaysOutTheFolders() throws Exception {
		IProject project = createProject("Nature", false);
		assertFalse(CobolCore.isCobolProject(project));
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { CobolCore.NATURE_ID });
		project.setDescription(description, null);
		assertTrue(CobolCore.isCobolProject(project));
		assertEquals(CobolProject.BUILDER_ID, project.getDescription().getBuildSpec()[0].getBuilderName());

		// Errors from earlier steps are cleared, so only the build's own errors are checked.
		LOGGED.clear();
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		for (String folder : new String[] { "cobol_source", "copylib", "java_source", "resources", "listing",
				"intermediate_java_code", ".executable", "workdir" }) {
			assertTrue(project.getFolder(folder).exists(), folder);
		}
		assertEquals("/Nature/cobol_source", CobolCore.getCobolSourceFolder(project));
		assertEquals("/Nature/listing", CobolCore.getListingFolder(project));
		assertTrue(LOGGED.isEmpty(), LOGGED.toString());

		description = project.getDescription();
		// Removing the nature runs deconfigure; the COBOL builder was the only command, so the
		// spec ends empty.
		description.setNatureIds(new String[0]);
		project.setDescription(description, null);
		assertEquals(0, project.getDescription().getBuildSpec().length);
	}

	@Test
	public void localeMessagesHoldEveryText() throws Exception {
		assertEquals("Add Breakpoint", LocaleMessages.CobolEditorRulerBreakPointHandler_AddBreakpoint);
		for (Field field : LocaleMessages.class.getFields()) {
			String text = (String) field.get(null);
			// The NLS loader puts text starting with "NLS missing message" into a field that has
			// no key in the properties.
			assertFalse(text.startsWith("NLS missing message"), field.getName());
		}
	}

	@Test
	public void classpathVariableIsThePluginFolder() {
		String dir = CobolCore.getPlugin().getPluginDir();
		assertNotNull(dir);
		// The plug-in folder must contain compiler_options, where the shipped option files live.
		assertTrue(new File(dir, "compiler_options").isDirectory());
		assertEquals(new Path(dir), JavaCore.getClasspathVariable("ELASTIC_COBOL_CORE"));
	}
}
