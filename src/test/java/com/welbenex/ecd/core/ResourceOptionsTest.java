/*
 * Tests how compiler options are read and how they become command lines. Option definitions come
 * from properties files, with a language and a region overlay, and the tests check their ordering,
 * value lists and mutex lists. Parameters are assembled from the persistent properties of a
 * project, a file or a launch configuration. Other tests cover splitting a parameter string and
 * the environment that lists the copybook folders of referenced projects. TestOptions reads a
 * temporary folder that is written once before all tests, with the language and region set to xx
 * and YY while it is built.
 */
package com.welbenex.ecd.core;

import static com.welbenex.ecd.core.CobolTestSupport.WORKSPACE;
import static com.welbenex.ecd.core.CobolTestSupport.createCobolProject;
import static com.welbenex.ecd.core.CobolTestSupport.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class ResourceOptionsTest {

	/**
	 * Start of every option key, which has the form prefix + category.option.value; "additional"
	 * and "use_global" follow the same prefix.
	 */
	private static final String PREFIX = "elastic_cobol_setting.";

	private static String optionsDir;

	/** The compiler options read from a folder the test writes, with its language and region overlays. */
	private static class TestOptions extends CompilerOptions {
		/**
		 * Points CompilerOptions at the temporary folder instead of the plug-in folder.
		 */
		@Override
		protected String getOptionsLocation() {
			return optionsDir;
		}
	}

	private static TestOptions options;

	@BeforeAll
	public static void writeOptions() throws Exception {
		Path dir = Files.createTempDirectory("options");
		optionsDir = dir.toString();
		// Base file: category gen (order 2) has define (3), list (1), level (2) and mode (4). In
		// parameter_desc, @ stands for the value and %LISTDIR% for the listing folder.
		Files.write(dir.resolve("elastic_cobol.properties"), List.of(
				"gen.short_desc=Generation", "gen.order=2",
				"gen.define.type=REPEATABLE TEXT", "gen.define.parameter_desc=-def @", "gen.define.order=3",
				"gen.list.type=BOOLEAN", "gen.list.parameter_desc=-list:dir %LISTDIR%", "gen.list.default_value=false", "gen.list.order=1",
				"gen.level.type=INTEGER", "gen.level.parameter_desc=-opt @", "gen.level.default_value=5", "gen.level.order=2",
				"gen.mode.type=LIMITED TEXT", "gen.mode.parameter_desc=-mode @", "gen.mode.order=4",
				"gen.mode.value_list=Fast=f, Slow=s", "gen.mode.mutex_list=level, other.flag",
				"gen.mode.short_desc=Mode"));
		// The language overlay adds category other (order 1) and renames mode; the region file
		// renames it again.
		Files.write(dir.resolve("elastic_cobol_xx.properties"), List.of(
				"other.short_desc=Other", "other.order=1", "other.flag.type=BOOLEAN", "other.flag.parameter_desc=-flag",
				"gen.mode.short_desc=Modus"));
		Files.write(dir.resolve("elastic_cobol_xx_YY.properties"), List.of("gen.mode.short_desc=Modus YY"));
		String language = System.getProperty("user.language");
		// The test expects the overlays to be chosen from these properties while the constructor
		// runs; the language is restored afterwards so later tests are unaffected.
		System.setProperty("user.language", "xx");
		System.setProperty("user.region", "YY");
		try {
			options = new TestOptions();
		}
		finally {
			System.setProperty("user.language", language);
			System.clearProperty("user.region");
		}
	}

	@AfterEach
	public void deleteProjects() throws Exception {
		CobolTestSupport.deleteProjects();
	}

	@Test
	public void shippedOptionsAreRead() {
		CompilerOptions compiler = CompilerOptions.getDefault();
		// The shipped default options define the categories errors and listing.
		assertArrayEquals(new String[] { "errors", "listing" }, compiler.getCategories());
		assertArrayEquals(new String[] { "max" }, compiler.getOptions("errors"));
		assertEquals("-err:max @", compiler.getOptionParameterDescription("errors", "max"));
		assertEquals("true", compiler.getOptionInitialValue("listing", "list"));
		assertArrayEquals(new String[] { "program" }, ExecutionOptions.getDefault().getCategories());
	}

	@Test
	public void overlaysAndOrderApply() {
		// Categories sort by order (other 1, gen 2), and options sort the same way (list, level,
		// define, mode); the region text wins over the language text and the base text.
		assertArrayEquals(new String[] { "other", "gen" }, options.getCategories());
		assertArrayEquals(new String[] { "list", "level", "define", "mode" }, options.getOptions("gen"));
		assertEquals("Modus YY", options.getOptionShortDescription("gen", "mode"));
	}

	@Test
	public void valueListsAndMutexList() {
		int gen = Arrays.asList(options.getCategories()).indexOf("gen");
		// Index 3 of gen is mode in sorted order; its list "Fast=f, Slow=s" maps "s" to "Slow" and
		// "Fast" to "f".
		assertEquals("Slow", options.getLabelFromValueList("s", gen, 3));
		assertEquals("f", options.getValueFromValueList("Fast", gen, 3));
		String[][] mutex = options.getOptionMutexList("gen", "mode");
		// A bare name in the mutex list takes the option's own category (level becomes gen.level)
		// and a dotted name gives both parts (other.flag); the result holds categories and options
		// as two parallel arrays.
		assertArrayEquals(new String[] { "gen", "other" }, mutex[0]);
		assertArrayEquals(new String[] { "level", "flag" }, mutex[1]);
	}

	@Test
	public void parametersOfAProjectAndAFile() throws Exception {
		IProject project = createCobolProject("Params");
		ResourceOptions.setPersistentProperty(project, PREFIX + "gen.define.value", "A, B");
		ResourceOptions.setPersistentProperty(project, PREFIX + "gen.list.value", "true");
		ResourceOptions.setPersistentProperty(project, PREFIX + "gen.level.value", "5");
		ResourceOptions.setPersistentProperty(project, PREFIX + "gen.mode.value", ResourceOptions.NULL_VALUE);
		ResourceOptions.setPersistentProperty(project, PREFIX + "additional", "-x %PROJ%");
		String listing = project.getFolder("listing").getLocation().toOSString();
		// Trace: list true gives "-list:dir <listing>", level 5 equals its default and is left
		// out, "A, B" repeats as "-def A -def B", mode NULL_VALUE is left out, and "additional"
		// comes last with %PROJ% replaced by the project location.
		String expected = "-list:dir " + listing + " -def A -def B -x " + project.getLocation().toOSString();
		assertEquals(expected, options.getParameters(project, project));

		IFile file = write(project, "cobol_source/a.cbl", "");
		ResourceOptions.setPersistentProperty(file, PREFIX + "gen.level.value", "9");
		// Without use_global set to false, the file's own level 9 is ignored and the project
		// settings apply.
		assertEquals(expected, options.getParameters(project, file));
		options.setOptionValue(project, file, PREFIX + "gen.mode.value", "s");
		// While the file follows the project settings, setOptionValue leaves no mode value on the
		// file.
		assertNull(ResourceOptions.getPersistentProperty(file, PREFIX + "gen.mode.value"));

		ResourceOptions.setPersistentProperty(file, PREFIX + "use_global", "false");
		// With use_global false, only the file's own values count: level 9 differs from default 5,
		// and list falls back to false, so only "-opt 9" remains.
		assertEquals("-opt 9", options.getParameters(project, file));
		int gen = Arrays.asList(options.getCategories()).indexOf("gen");
		// Resetting category gen on the file removes its gen values and its use_global flag.
		options.setOptionsToDefaults(project, file, gen);
		assertNull(ResourceOptions.getPersistentProperty(file, PREFIX + "gen.level.value"));
		assertNull(ResourceOptions.getPersistentProperty(file, PREFIX + "use_global"));
	}

	@Test
	public void valueHoldingTheValueEscapeIsInsertedOnce() throws Exception {
		IProject project = createCobolProject("Escape");
		ResourceOptions.setPersistentProperty(project, PREFIX + "gen.define.value", "user@host");
		// The "@" inside the value must not be replaced again; the timeout makes a replacement
		// that keeps finding its own output fail instead of hang.
		assertEquals("-def user@host", assertTimeoutPreemptively(Duration.ofSeconds(10), () -> options.getParameters(project, project)));
	}

	@Test
	public void copySettingsIntoALaunchConfiguration() throws Exception {
		IProject project = createCobolProject("Launch");
		ResourceOptions.setPersistentProperty(project, PREFIX + "gen.level.value", "7");
		ResourceOptions.setPersistentProperty(project, PREFIX + "gen.mode.value", ResourceOptions.NULL_VALUE);
		// The group launch type of the debug platform serves only as a holder of attributes; keys
		// are "com.welbenex.ecd.core:" followed by the option key.
		ILaunchConfigurationWorkingCopy config = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("org.eclipse.debug.core.groups.GroupLaunchConfigurationType").newInstance(null, "cobol");
		config.setAttribute("com.welbenex.ecd.core:" + PREFIX + "gen.mode.value", "f");
		// Copying carries the project's level 7 into the configuration, and the project's
		// NULL_VALUE removes the configuration's mode "f".
		options.copySettings(project, config);
		assertEquals("7", ResourceOptions.getPersistentProperty(config, PREFIX + "gen.level.value"));
		assertNull(ResourceOptions.getPersistentProperty(config, PREFIX + "gen.mode.value"));
		assertEquals("-opt 7", options.getParameters(project, config));

		ResourceOptions.setPersistentProperty(config, PREFIX + "use_global", "false");
		ResourceOptions.setPersistentProperty(config, PREFIX + "gen.mode.value", "s");
		// Once the configuration stops following the project, its own mode "s" is added after
		// "-opt 7".
		assertEquals("-opt 7 -mode s", options.getParameters(project, config));
	}

	@Test
	public void parameterStringIsSplitKeepingQuotedSpaces() {
		// Splits on spaces outside double quotes, keeps the quotes, ignores leading and trailing
		// spaces, and keeps a quoted part attached to its token, as in -out:"/x y".
		assertArrayEquals(new String[] { "-a", "\"x y\"", "-b" },
				ResourceOptions.getParameterArrayFromParameterString(" -a \"x y\" -b "));
		assertArrayEquals(new String[] { "\"/a b\"", "-out:\"/x y\"" },
				ResourceOptions.getParameterArrayFromParameterString("\"/a b\" -out:\"/x y\""));
		assertNull(ResourceOptions.getParameterArrayFromParameterString(null));
	}

	@Test
	public void eclipseEnvironmentListsTheCopybookFoldersOfReferencedCobolProjects() throws Exception {
		IProject library = createCobolProject("Library");
		IProject project = createCobolProject("Main");
		IProjectDescription description = project.getDescription();
		description.setReferencedProjects(new IProject[] { library });
		project.setDescription(description, null);
		String copylibs = project.getFolder("copylib").getLocation().toOSString() + File.pathSeparator
				+ library.getFolder("copylib").getLocation().toOSString();
		// COPYLIBS lists the project's copylib folder first, then those of referenced projects,
		// joined by File.pathSeparator.
		assertTrue(Arrays.asList(ResourceOptions.getEclipseEnv(project)).contains("COPYLIBS=" + copylibs));

		// a referenced COBOL project without these folders is left out
		List<String> env = new ArrayList<String>();
		String[] parameters = new String[1];
		// Inside the workspace operation the deletions are not yet broadcast and no build runs, so
		// the queries see the library without its folders before a build could lay them out again.
		WORKSPACE.run(monitor -> {
			library.getFolder("copylib").delete(true, null);
			library.getFolder("resources").delete(true, null);
			env.addAll(Arrays.asList(ResourceOptions.getEclipseEnv(project)));
			parameters[0] = CompilerOptions.getDefault().getParameters(project, project);
		}, null);
		assertTrue(env.contains("COPYLIBS=" + project.getFolder("copylib").getLocation().toOSString()), env.toString());
		assertTrue(env.contains("RESRCS=" + project.getFolder("resources").getLocation().toOSString()), env.toString());
		// The shipped default options contribute only the listing option to the parameters.
		assertEquals("-list:dir " + project.getFolder("listing").getLocation().toOSString(), parameters[0]);
	}
}
