/*
 * Creates an IProblem from already separated diagnostic fields.
 */
package com.welbenex.ecd.internal.compiler;

public interface IProblemFactory {
	public IProblem createProblem(String originatingFileName, int messageID, String message, int severity, int sourceStart, int sourceEnd, int sourceLineNumber);
}
