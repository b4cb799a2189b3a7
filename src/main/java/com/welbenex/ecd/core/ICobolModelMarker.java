package com.welbenex.ecd.core;

/**
 * COBOL model markers indicate problems discovered by the COBOL compiler
 */
public interface ICobolModelMarker
{
	/**
	 * Elastic COBOL problem marker id (value <code>"com.welbenex.ecd.core.problem"</code>). This can be used to
	 * conduct searches for COBOL problem markers.
	 */
	public static final String COBOL_MODEL_PROBLEM_MARKER =
		"com.welbenex.ecd.core.problem";//$NON-NLS-1$
	

}
