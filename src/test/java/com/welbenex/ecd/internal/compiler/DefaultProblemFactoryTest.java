/*
 * Checks how the problem factory turns one compiler result line of the form "FILE LINE: (Col N)
 * ECnnnnS message" into a problem. It covers the file name, line number, numeric id, the severity
 * taken from the id's last letter, and the message. It also covers the one id whose problem
 * carries no file name, and the malformed lines for which the factory returns null.
 */
package com.welbenex.ecd.internal.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

public class DefaultProblemFactoryTest {

	private final DefaultProblemFactory factory = new DefaultProblemFactory();

	@Test
	public void parsesFileLineIdSeverityAndMessage() {
		// The file name contains a space and is still kept whole, so the name must end at the
		// space before the line number. "EC0001E" yields id 1, and its trailing E maps to an
		// error.
		IProblem problem = factory.createProblem("/w/P/cobol_source/a b.cbl 12: (Col 8) EC0001E Copybook X was not found");
		assertEquals("/w/P/cobol_source/a b.cbl", problem.getOriginatingFilename());
		assertEquals(12, problem.getSourceLineNumber());
		assertEquals(1, problem.getID());
		assertEquals(IProblem.SEVERITY_ERROR, problem.getSeverity());
		assertEquals("Copybook X was not found", problem.getMessage());

		assertEquals(IProblem.SEVERITY_INFO, factory.createProblem("a.cbl 1: (Col 12) EC0004I note").getSeverity());
		assertEquals(IProblem.SEVERITY_WARNING, factory.createProblem("a.cbl 1: (Col 1) EC0003W long").getSeverity());
		assertEquals(IProblem.SEVERITY_SEVERE_ERROR, factory.createProblem("a.cbl 1: (Col 1) EC0005S stop").getSeverity());
	}

	@Test
	public void message2675HasNoFileName() {
		// Id 2675 drops the file name and gives an empty string, even though the line names
		// /w/a.cbl.
		IProblem problem = factory.createProblem("/w/a.cbl 3: (Col 1) EC2675E general failure");
		assertEquals("", problem.getOriginatingFilename());
		assertEquals(2675, problem.getID());
	}

	@Test
	public void malformedLinesGiveNull() {
		assertNull(factory.createProblem(null));
		assertNull(factory.createProblem("no column marker here"));
		// No space separates the file name from the colon, so no line number can be split off.
		assertNull(factory.createProblem("nospace: (Col 1) EC0001E x"));
		assertNull(factory.createProblem("a.cbl 1: (Col 1 EC0001E no parenthesis"));
		// Both a line ending at the column marker and a line with an id but no message count as
		// malformed.
		assertNull(factory.createProblem("a.cbl 1: (Col 1)"));
		assertNull(factory.createProblem("a.cbl 1: (Col 1) EC0001E"));
	}
}
