/*
 * Runs explicit full builds on COBOL projects and checks every product of the build. That means
 * the generated Java, the main-program property, the listing, the copybook and target tables, the
 * saved tables file, and the error and warning markers on sources and copybooks. It also checks
 * the single severe-error marker given when the compiler command cannot be run, and the lower
 * error limit applied to later files once one file hits the maximum. Each test first waits for the
 * auto-build so the explicit build starts from a settled workspace.
 */
package com.welbenex.ecd.internal.core.builder.impl;

import static com.welbenex.ecd.core.CobolTestSupport.createCobolProject;
import static com.welbenex.ecd.core.CobolTestSupport.problems;
import static com.welbenex.ecd.core.CobolTestSupport.program;
import static com.welbenex.ecd.core.CobolTestSupport.read;
import static com.welbenex.ecd.core.CobolTestSupport.waitForBuild;
import static com.welbenex.ecd.core.CobolTestSupport.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CobolProjectInfo;
import com.welbenex.ecd.core.CobolTestSupport;
import com.welbenex.ecd.core.CompilerOptions;
import com.welbenex.ecd.internal.compiler.CompilationResult;
import com.welbenex.ecd.internal.compiler.Compiler;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.QualifiedName;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class FullBuildTest {

	/**
	 * This line runs past column 72, which makes the compiler report a warning and ignore the
	 * excess text.
	 */
	private static final String PAST_COLUMN_72 = "       01 CUST-NAME PIC X(30).                                          TOO LONG";

	@AfterEach
	public void deleteProjects() throws Exception {
		CobolTestSupport.deleteProjects();
	}

	@Test
	public void fullBuildCompilesRecordsAndMarks() throws Exception {
		IProject project = createCobolProject("Full");
		CompilerOptions.getDefault().setInitialValues(project); // the listing option on
		IFile copybook = write(project, "copylib/custrec.cpy", "       01 CUST-REC.\n" + PAST_COLUMN_72 + "\n");
		// A source in a nested folder under cobol_source must still be found and compiled.
		project.getFolder("cobol_source/sub").create(true, true, null);
		IFile hello = write(project, "cobol_source/sub/hello.cbl", program("HELLO", "COPY custrec.", "DISPLAY \"Hello\".", "STOP RUN."));
		// The .cob extension is compiled as well. The copybook "missing" is in no copy library
		// folder, so this source gets an error and produces no Java output.
		IFile bad = write(project, "cobol_source/bad.cob", program("BAD", "COPY missing.", "STOP RUN."));
		waitForBuild();
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);

		IFile java = project.getFile("intermediate_java_code/HELLO.java");
		assertTrue(java.exists());
		assertTrue(read(java).contains("System.out.println(\"Hello\");"));
		// The compiled program's main class, HELLO, is stored on the source as the main-program
		// property.
		assertEquals("HELLO", hello.getPersistentProperty(new QualifiedName(CobolCore.PLUGIN_ID, "elastic_cobol_exec_setting.main_prg")));
		assertTrue(read(project.getFile("listing/hello.lst")).contains("000004            COPY custrec."));

		CobolProjectInfo info = CobolCore.getProjectInfo(project);
		// The tables link both ways: from the copybook to the source that copies it, and from the
		// source to the copybook's file-system path. The source also maps to the Java file it
		// produced.
		assertArrayEquals(new IResource[] { hello }, info.getCopyfileSources(copybook));
		assertArrayEquals(new String[] { copybook.getLocation().toOSString() }, info.getSourceCopyfiles(hello));
		assertArrayEquals(new String[] { java.getLocation().toOSString() }, info.getSourceTargets(hello));
		assertTrue(project.getLocation().append(".ecobol_project").toFile().exists());

		IMarker[] markers = problems(bad);
		assertEquals(1, markers.length);
		assertEquals(IMarker.SEVERITY_ERROR, markers[0].getAttribute(IMarker.SEVERITY, -1));
		assertEquals(4, markers[0].getAttribute(IMarker.LINE_NUMBER, -1));
		assertFalse(project.getFile("intermediate_java_code/BAD.java").exists());

		markers = problems(copybook);
		assertEquals(1, markers.length);
		assertEquals(IMarker.SEVERITY_WARNING, markers[0].getAttribute(IMarker.SEVERITY, -1));
		// The warning lies in the copybook but was found while compiling HELLO, so its marker
		// records HELLO's path under this attribute. HELLO itself stays free of markers.
		assertEquals(hello.getFullPath().toOSString(), markers[0].getAttribute("com.welbenex.ecd.core.other_resource"));
		assertEquals(0, problems(hello).length);
	}

	@Test
	public void missingCompilerGivesTheSevereErrorMarker() throws Exception {
		IProject project = createCobolProject("NoCompiler");
		IFile hello = write(project, "cobol_source/hello.cbl", program("HELLO", "STOP RUN."));
		waitForBuild();
		String command = System.getProperty("ecobol.command");
		// Pointing the compiler command at a file that does not exist makes every compile fail to
		// start. The old value is put back in the finally block so later tests can compile again.
		System.setProperty("ecobol.command", project.getLocation().append("no-such-compiler").toOSString());
		try {
			// a batch that stops at the first failure gives the failed file's null result
			assertArrayEquals(new CompilationResult[] { null }, new Compiler(project).compile(new IResource[] { hello, hello }, true));
			// A full build under the same failure must leave one marker with the builder's
			// severe-error text, not a parsed compiler problem.
			project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		}
		finally {
			System.setProperty("ecobol.command", command);
		}
		IMarker[] markers = problems(hello);
		assertEquals(1, markers.length);
		assertEquals(CobolCore.getResourceString("BuildMonitor.severeError"), markers[0].getAttribute(IMarker.MESSAGE));
		assertEquals(IMarker.SEVERITY_ERROR, markers[0].getAttribute(IMarker.SEVERITY, -1));
	}

	@Test
	public void errorLimitIsLoweredOnceTheBuildReachesTheMaximum() throws Exception {
		IProject project = createCobolProject("ErrMax");
		// A gets 25 over-long lines and so 25 warnings, while B gets 5.
		String[] many = new String[25];
		String[] few = new String[5];
		java.util.Arrays.fill(many, PAST_COLUMN_72.trim());
		java.util.Arrays.fill(few, PAST_COLUMN_72.trim());
		IFile first = write(project, "cobol_source/a.cbl", program("A", many));
		IFile second = write(project, "cobol_source/b.cbl", program("B", few));
		waitForBuild();
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		// A reports only 20 of its 25 warnings. B, built after A reached that maximum, reports
		// only 2 of its 5, which shows the limit was lowered.
		assertEquals(20, problems(first).length);
		assertEquals(2, problems(second).length);
	}
}
