/*
 * Turns one-line compiler diagnostics into IProblem objects, and also builds them from fields
 * already separated. The string parser looks for the ": (Col" marker. Before it come the file name
 * and line number. After the closing parenthesis come the message ID, a severity letter and the
 * text.
 */
package com.welbenex.ecd.internal.compiler;

public class DefaultProblemFactory implements IProblemFactory {
	public IProblem createProblem(String problemString) {
		if (problemString == null) {
			return null;
		}
		
		// Split the string by ": (Col" into two parts
		int indexOfSplit = problemString.indexOf(": (Col");
		if (indexOfSplit < 0) {
			return null;
		}
		String part1 = problemString.substring(0, indexOfSplit);
		// The skip of 8 passes the 6-character marker and two more characters, and indexOf(')')
		// below still finds the parenthesis: "a.cbl 12: (Col 5) XX1234W text" leaves ") XX1234W
		// text".
		String part2 = problemString.substring(indexOfSplit + 8);
		
		// Parse out the first part
		int indexOfSpace = part1.lastIndexOf(' ');
		if (indexOfSpace < 0) {
			return null;
		}
		// Only the last space separates the line number, so the file name may contain spaces; a
		// line number that is not numeric becomes 0.
		String originatingFileName = part1.substring(0, indexOfSpace);
		
		int sourceLineNumber = 0;
		try {
			sourceLineNumber = Integer.parseInt(part1.substring(indexOfSpace + 1));
		}
		catch (Exception e) {
			sourceLineNumber = 0;
		}
		
		// Parse out the second part
		indexOfSpace = part2.indexOf(')');
		// ") XXnnnnS " must follow, the message may be empty
		if (indexOfSpace < 0 || part2.length() < indexOfSpace + 10) {
			return null;
		}
		// Skips ") " and the two letters so part2 starts at the ID, e.g. "1234W text"; the length
		// check keeps charAt(4) and substring(6) in range, and the message may come out empty.
		part2 = part2.substring(indexOfSpace + 4);
		
		int messageID = 0;
		try {
			messageID = Integer.parseInt(part2.substring(0, 4));
		}
		catch (Exception e) {
			messageID = 0;
		}
		
		if (messageID == 2675) {
			// Message 2675 is reported without a file name
			originatingFileName = "";
		}
		
		// Any other letter, such as E, keeps the error severity.
		int severity = IProblem.SEVERITY_ERROR;
		switch (part2.charAt(4)) {
		case 'I':
		case 'i':
			severity = IProblem.SEVERITY_INFO;
			break;
		case 'W':
		case 'w':
			severity = IProblem.SEVERITY_WARNING;
			break;
		case 'S':
		case 's':
			severity = IProblem.SEVERITY_SEVERE_ERROR;
			break;
		}
		
		String message = part2.substring(6);
		
		// Parsed problems carry no character offsets, so start and end are -1.
		return new DefaultProblem(originatingFileName, messageID, message, severity, -1, -1, sourceLineNumber);
	}
	
	public IProblem[] createProblemArray(String[] problemStrings) {
		// An entry that fails to parse leaves null at its index rather than being dropped.
		if (problemStrings == null) {
			return null;
		}
		
		int numProblems = problemStrings.length;
		IProblem array[] = new IProblem[numProblems];
		for (int i = 0; i < numProblems; i++) {
			array[i] = createProblem(problemStrings[i]);
		}
		return array;
	}
	
	@Override
	public IProblem createProblem(String originatingFileName, int messageID, String message, int severity, int sourceStart, int sourceEnd, int sourceLineNumber) {
		return new DefaultProblem(originatingFileName, messageID, message, severity, sourceStart, sourceEnd, sourceLineNumber);
	}
}
