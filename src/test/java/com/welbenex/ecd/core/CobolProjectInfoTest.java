/*
 * Tests CobolProjectInfo. Its tables map copybooks to sources, sources to copybooks and sources to
 * generated targets; saveTables writes them to .ecobol_project in the project folder, and the
 * constructor reads them back. Each test starts from a plain project "Tables" with empty files
 * a.cbl, b.cbl and c.cpy. Files are compared through their local file system paths. The last test
 * covers DynamicClassLoader's resource lookup.
 */
package com.welbenex.ecd.core;

import static com.welbenex.ecd.core.CobolTestSupport.LOGGED;
import static com.welbenex.ecd.core.CobolTestSupport.createProject;
import static com.welbenex.ecd.core.CobolTestSupport.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class CobolProjectInfoTest {

	private IProject project;
	private IFile a, b, copybook;
	private String aPath, bPath, copyPath;

	@BeforeEach
	public void createFiles() throws Exception {
		// A plain project has no COBOL builder, so the tables hold only what the test puts in.
		project = createProject("Tables", false);
		a = write(project, "a.cbl", "");
		b = write(project, "b.cbl", "");
		copybook = write(project, "c.cpy", "");
		// The assertions expect the tables to return files as local OS paths, not workspace paths.
		aPath = a.getLocation().toOSString();
		bPath = b.getLocation().toOSString();
		copyPath = copybook.getLocation().toOSString();
	}

	@AfterEach
	public void deleteProjects() throws Exception {
		CobolTestSupport.deleteProjects();
	}

	@Test
	public void tablesAreSavedAndReadBackByANewInstance() throws Exception {
		CobolProjectInfo info = new CobolProjectInfo(project);
		info.addCopyfileSource(copybook, a);
		info.addSourceCopyfile(a, copybook);
		info.setSourceTargets(a, new String[] { "/out/A.java" });
		// A second instance builds its tables only from the saved file, so the reads below prove
		// the save round-trips.
		info.saveTables();

		CobolProjectInfo read = new CobolProjectInfo(project);
		assertArrayEquals(new IResource[] { a }, read.getCopyfileSources(copybook));
		assertArrayEquals(new String[] { copyPath }, read.getSourceCopyfiles(a));
		assertArrayEquals(new String[] { "/out/A.java" }, read.getSourceTargets(a));
		// The target table is also searched in reverse, from a generated file back to its COBOL
		// source.
		assertEquals(a, read.getCobolFileResource("/out/A.java"));
		assertArrayEquals(new String[] { aPath }, read.getProgramsInProject());
	}

	@Test
	public void fileWithAnUnexpectedClassIsRefusedLoggedAndReplacedByEmptyTables() throws Exception {
		File file = project.getLocation().append(".ecobol_project").toFile();
		// A serialized ArrayList stands where the table object is expected.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(new ArrayList<String>());
		}
		LOGGED.clear();
		CobolProjectInfo info = new CobolProjectInfo(project);
		// An unknown copybook gives null, not an empty array.
		assertNull(info.getCopyfileSourcesAsStrings(copyPath));
		// Refusing the class surfaces as an InvalidClassException in an ERROR status in the
		// platform log.
		assertTrue(LOGGED.stream().anyMatch(status -> status.getException() instanceof InvalidClassException), LOGGED.toString());
		// the refused file leaves empty tables, which the next build fills
		info.addCopyfileSource(copybook, a);
		assertArrayEquals(new IResource[] { a }, info.getCopyfileSources(copybook));
	}

	@Test
	public void removingASourceAndACopybookKeepsTheOthers() throws Exception {
		CobolProjectInfo info = new CobolProjectInfo(project);
		info.addCopyfileSource(copybook, a);
		info.addCopyfileSource(copybook, b);
		// Entries may be plain path strings outside the workspace and are kept beside the IFile
		// entries.
		info.addCopyfileSource(copyPath, "/x/c.cbl");
		info.addSourceCopyfile(b, copybook);
		info.addSourceCopyfile(b, "/lib/d.cpy");
		info.setSourceTargets(b, new String[] { "/out/B.java" });

		// Removal returns true when the entry was present; a second removal returns false.
		assertTrue(info.removeCopyfileSource(copybook, b));
		// The remaining entries keep their insertion order: a first, then /x/c.cbl.
		assertArrayEquals(new String[] { aPath, "/x/c.cbl" }, info.getCopyfileSourcesAsStrings(copybook));
		assertTrue(info.removeSourceCopyfile(b, copybook));
		assertArrayEquals(new String[] { "/lib/d.cpy" }, info.getSourceCopyfiles(b));
		assertEquals(false, info.removeSourceCopyfile(b, copybook));

		info.addCopyfileSource(copybook, b);
		info.addSourceCopyfile(b, copybook);
		// removeFromTables drops b from every table: as a source of the copybook, its own targets
		// and the reverse lookup from B.java.
		info.removeFromTables(b);
		assertArrayEquals(new String[] { aPath, "/x/c.cbl" }, info.getCopyfileSourcesAsStrings(copybook));
		assertNull(info.getSourceTargets(b));
		assertNull(info.getCobolFileResource("/out/B.java"));
	}

	@Test
	public void dynamicClassLoaderFindsResourcesBelowItsFolder() throws Exception {
		Path dir = Files.createTempDirectory("loader");
		Files.createDirectories(dir.resolve("cfg"));
		Files.write(dir.resolve("cfg/app.properties"), "k=v".getBytes());
		// The loader resolves resource names against its folder and returns file URLs; a missing
		// resource gives null, and a folder that does not exist is refused with
		// IllegalArgumentException.
		DynamicClassLoader loader = new DynamicClassLoader(dir.toString());
		assertEquals(dir.resolve("cfg/app.properties").toUri().toURL(), loader.getResource("cfg/app.properties"));
		assertNull(loader.getResource("cfg/none.properties"));
		assertThrows(IllegalArgumentException.class, () -> new DynamicClassLoader(dir.resolve("none").toString()));
	}
}
