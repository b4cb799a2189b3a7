/*
 * STAND-IN for the external COBOL compiler that CompilerNative runs (not the real product).
 * It is written from its caller alone and does the real work on the source it is given, with a
 * tiny COBOL subset:
 *
 *   ecobol -eclipse RESULTFILE [-out:dir DIR] [-out:ecoboldir DIR] [-err:max N] [-list:dir DIR] SOURCE
 *
 * It reads the program name from PROGRAM-ID, resolves each COPY in the COPYLIBS folders of its
 * environment (path-separator list; name, name.cpy, name.cbl), reading each copybook in turn, and
 * reports these problems: a copybook that is in none of the folders (error), no PROGRAM-ID
 * (error), text past column 72 (warning). RESULTFILE gets one line each: '<' + copybook used,
 * '!' + problem ("FILE LINE: (Col N) ECnnnnS message"), '>' + Java file written, '*' + main
 * program. Without errors it writes DIR/<class>.java, whose main prints the literals of the
 * program's DISPLAY statements in order; with -list:dir it writes a listing. It writes nothing to
 * standard output or error, and exits 0 once RESULTFILE is written, else non-zero.
 */

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Ecobol {

	private static final Pattern PROGRAM_ID = Pattern.compile("PROGRAM-ID\\.\\s*([A-Z0-9][A-Z0-9-]*)", Pattern.CASE_INSENSITIVE);
	private static final Pattern COPY = Pattern.compile("\\bCOPY\\s+\"?([A-Za-z0-9_.-]+?)\"?\\s*\\.", Pattern.CASE_INSENSITIVE);
	private static final Pattern DISPLAY = Pattern.compile("\\bDISPLAY\\s+(?:\"([^\"]*)\"|'([^']*)')", Pattern.CASE_INSENSITIVE);

	private final List<File> copylibs = new ArrayList<File>();
	private final Set<String> copybooks = new LinkedHashSet<String>();
	private final List<String[]> problems = new ArrayList<String[]>(); // file, line, column, id+severity, message
	private final List<String> displays = new ArrayList<String>();
	private String programId;
	private boolean hasError;

	public static void main(String[] args) {
		String resultFile = null, outDir = null, listDir = null, source = null;
		int maxErrors = 20;
		try {
			for (int i = 0; i < args.length; i++) {
				String arg = args[i];
				if (arg.equals("-eclipse")) {
					resultFile = args[++i];
				} else if (arg.equals("-out:dir")) {
					outDir = args[++i];
				} else if (arg.equals("-out:ecoboldir")) {
					i++; // resources are not written by this stand-in
				} else if (arg.equals("-err:max")) {
					maxErrors = Integer.parseInt(args[++i]);
				} else if (arg.equals("-list:dir")) {
					listDir = args[++i];
				} else if (!arg.startsWith("-")) {
					source = arg;
				}
			}
			new Ecobol().compile(new File(source), resultFile, outDir, listDir, maxErrors);
		} catch (Exception e) {
			System.exit(1);
		}
	}

	private void compile(File source, String resultFile, String outDir, String listDir, int maxErrors) throws IOException {
		String libs = System.getenv("COPYLIBS");
		if (libs != null) {
			for (String lib : libs.split(File.pathSeparator)) {
				if (lib.length() > 0) {
					copylibs.add(new File(lib));
				}
			}
		}
		List<String> lines = read(source, source.getPath(), new LinkedHashSet<String>());
		if (programId == null) {
			problem(source.getPath(), 1, 1, "0002E", "PROGRAM-ID is missing");
		}
		List<String[]> reported = problems.size() > maxErrors ? problems.subList(0, Math.max(maxErrors, 0)) : problems;
		List<String> result = new ArrayList<String>();
		for (String copybook : copybooks) {
			result.add("<" + copybook);
		}
		for (String[] p : reported) {
			result.add("!" + p[0] + " " + p[1] + ": (Col " + p[2] + ") EC" + p[3] + " " + p[4]);
		}
		if (!hasError && outDir != null) {
			String className = programId.replace('-', '_');
			File javaFile = new File(outDir, className + ".java");
			StringBuilder java = new StringBuilder("public class " + className + " {\n");
			java.append("\tpublic static void main(String[] args) {\n");
			for (String text : displays) {
				java.append("\t\tSystem.out.println(\"").append(text.replace("\\", "\\\\").replace("\"", "\\\"")).append("\");\n");
			}
			java.append("\t}\n}\n");
			Files.write(javaFile.toPath(), java.toString().getBytes(StandardCharsets.UTF_8));
			result.add(">" + javaFile.getAbsolutePath());
			result.add("*" + className);
		}
		if (listDir != null) {
			String name = source.getName();
			int dot = name.lastIndexOf('.');
			List<String> listing = new ArrayList<String>();
			for (int i = 0; i < lines.size(); i++) {
				listing.add(String.format("%06d %s", i + 1, lines.get(i)));
				for (String[] p : reported) {
					if (p[0].equals(source.getPath()) && p[1].equals(String.valueOf(i + 1))) {
						listing.add("       *** EC" + p[3] + " " + p[4]);
					}
				}
			}
			for (String[] p : reported) {
				if (!p[0].equals(source.getPath())) {
					listing.add("       *** " + p[0] + " " + p[1] + ": EC" + p[3] + " " + p[4]);
				}
			}
			Files.write(new File(listDir, (dot > 0 ? name.substring(0, dot) : name) + ".lst").toPath(), listing, StandardCharsets.UTF_8);
		}
		Files.write(new File(resultFile).toPath(), result, StandardCharsets.UTF_8);
	}

	/**
	 * Reads a source or copybook, recording what it finds, and reads the copybooks it names.
	 */
	private List<String> read(File file, String path, Set<String> open) throws IOException {
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
		open.add(path);
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			if (line.length() > 72) {
				problem(path, i + 1, 73, "0003W", "Text past column 72 is ignored");
				line = line.substring(0, 72);
			}
			if (line.length() > 6 && (line.charAt(6) == '*' || line.charAt(6) == '/')) {
				continue;
			}
			Matcher m = PROGRAM_ID.matcher(line);
			if (programId == null && m.find()) {
				programId = m.group(1).toUpperCase();
			}
			m = DISPLAY.matcher(line);
			while (m.find()) {
				displays.add(m.group(1) != null ? m.group(1) : m.group(2));
			}
			m = COPY.matcher(line);
			while (m.find()) {
				File copybook = find(m.group(1));
				if (copybook == null) {
					problem(path, i + 1, m.start() + 1, "0001E", "Copybook " + m.group(1) + " was not found");
					continue;
				}
				String copyPath = copybook.getCanonicalPath();
				copybooks.add(copyPath);
				if (!open.contains(copyPath)) {
					read(copybook, copyPath, open);
				}
			}
		}
		open.remove(path);
		return lines;
	}

	private File find(String name) {
		for (File lib : copylibs) {
			for (String candidate : new String[] { name, name + ".cpy", name + ".cbl" }) {
				File file = new File(lib, candidate);
				if (file.isFile()) {
					return file;
				}
			}
		}
		return null;
	}

	private void problem(String file, int line, int column, String idSeverity, String message) {
		hasError |= idSeverity.endsWith("E") || idSeverity.endsWith("S");
		problems.add(new String[] { file, String.valueOf(line), String.valueOf(column), idSeverity, message });
	}
}
