/*
 * Keeps the JDT classpath variable ELASTIC_COBOL_CORE pointing at the plugin's directory.
 * initialize defines it when JDT asks for that variable, and updateClasspathVariables resets it on
 * request; failures are logged rather than thrown.
 */
package com.welbenex.ecd.internal.core;

import com.welbenex.ecd.core.CobolCore;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.JavaCore;

public class ClasspathVariableInitializer extends org.eclipse.jdt.core.ClasspathVariableInitializer {
	public void initialize(String variable) {
		if ("ELASTIC_COBOL_CORE".equals(variable)) {
			try {
				JavaCore.setClasspathVariable(
					"ELASTIC_COBOL_CORE", 
					new Path(CobolCore.getPlugin().getPluginDir()), 
					new NullProgressMonitor());
			}
			catch (Throwable e) {
				CobolCore.log(e);
			}
		}
	}
	
	public void updateClasspathVariables(IProgressMonitor monitor) {
		IPath path = new Path(CobolCore.getPlugin().getPluginDir());
		IPath p = JavaCore.getClasspathVariable("ELASTIC_COBOL_CORE");
		// Rewrites the variable only if it is already defined and points elsewhere; an undefined
		// variable is left for initialize to set.
		if (p != null && !path.equals(p)) {
			try {
				JavaCore.setClasspathVariable(
					"ELASTIC_COBOL_CORE", 
					new Path(CobolCore.getPlugin().getPluginDir()), 
					monitor);
			}
			catch (Throwable e) {
				CobolCore.log(e);
			}
		}
	}
}
