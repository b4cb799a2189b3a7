package com.welbenex.ecd.core;

import org.eclipse.core.resources.IProject;

/**
 * <p>ICobolProject represents the Eclipse project for an Elastic COBOL project.
 * </p>
 */
public interface ICobolProject {
    /**
     * Returns the IProject for the Cobol Project
     */
    public IProject getProject();
    /**
     * Returns the CobolProjectInfo that stores the COBOL-specific project data
     */
    public CobolProjectInfo getProjectInfo();

}
