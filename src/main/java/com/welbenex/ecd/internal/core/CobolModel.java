/*
 * Wraps a workspace and hands out a new CobolProject wrapper on each request, without caching.
 */
package com.welbenex.ecd.internal.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;

public class CobolModel {
	protected IWorkspace workspace = null;
	
	public CobolModel(IWorkspace workspace) {
		this.workspace = workspace;
	}
	
	public IWorkspace getWorkspace() {
		return workspace;
	}
	
	public CobolProject getCobolProject(IProject project) {
		return new CobolProject(project);
	}
}
