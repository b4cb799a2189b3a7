/*
 * Read-and-update view of one compiler diagnostic: ID, message, originating file, severity and
 * source position. Severities are ordered integers from SEVERITY_INFO 0 up to
 * SEVERITY_SEVERE_ERROR 3, and the line and offsets can be set after creation.
 */
package com.welbenex.ecd.internal.compiler;

public interface IProblem {
	public static final int SEVERITY_INFO = 0;
	public static final int SEVERITY_WARNING = 1;
	public static final int SEVERITY_ERROR = 2;
	public static final int SEVERITY_SEVERE_ERROR = 3;
	
	public int getID();
	public String getMessage();
	public String getOriginatingFilename();
	public int getSeverity();
	public int getSourceStart();
	public int getSourceEnd();
	public int getSourceLineNumber();
	public boolean isSevereError();
	public boolean isError();
	public boolean isWarning();
	public void setSourceLineNumber( int lineNumber);
	public void setSourceStart(int sourceStart);
	public void setSourceEnd(int sourceEnd);
}
