/*
 * Ties a project to the COBOL model and acts as the runtime class of the COBOL nature. The
 * platform creates the nature through the no-argument constructor and calls setProject; it then
 * calls configure when the nature is added and deconfigure when it is removed. configure adds the
 * COBOL builder to the build spec once, and deconfigure removes every entry with that ID.
 * getProjectInfo hands the project to CobolCore's table cache.
 */
package com.welbenex.ecd.internal.core;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CobolProjectInfo;
import com.welbenex.ecd.core.ICobolProject;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * A COBOL project: the ICobolProject of the COBOL model, and the runtime class of the nature
 * com.welbenex.ecd.core.cobolnature, which puts the COBOL builder on the project's build spec.
 */
public class CobolProject implements ICobolProject, IProjectNature {

	public static final String BUILDER_ID = CobolCore.PLUGIN_ID + ".cobolbuilder";

	private IProject project;

	/**
	 * The platform needs a no-argument constructor to create the nature.
	 */
	public CobolProject() {
	}

	public CobolProject(IProject project) {
		this.project = project;
	}

	public IProject getProject() {
		return project;
	}

	public void setProject(IProject project) {
		this.project = project;
	}

	public CobolProjectInfo getProjectInfo() {
		return CobolCore.getProjectInfo(project);
	}

	public void configure() throws CoreException {
		if (CobolCore.debugMode) {
			CobolCore.debug("CobolProject.configure(): " + project);
		}
		IProjectDescription description = project.getDescription();
		ICommand[] commands = description.getBuildSpec();
		// Returning early when the builder is already listed keeps configure repeatable without
		// adding duplicates.
		for (ICommand command : commands) {
			if (BUILDER_ID.equals(command.getBuilderName())) {
				return;
			}
		}
		// The builder goes after the existing builders, so a spec [javabuilder] becomes
		// [javabuilder, cobolbuilder]; on a new project it is the only entry.
		ICommand[] newCommands = new ICommand[commands.length + 1];
		System.arraycopy(commands, 0, newCommands, 0, commands.length);
		ICommand command = description.newCommand();
		command.setBuilderName(BUILDER_ID);
		newCommands[commands.length] = command;
		description.setBuildSpec(newCommands);
		// Changes to a description take effect only when it is set back on the project.
		project.setDescription(description, null);
	}

	public void deconfigure() throws CoreException {
		if (CobolCore.debugMode) {
			CobolCore.debug("CobolProject.deconfigure(): " + project);
		}
		IProjectDescription description = project.getDescription();
		List<ICommand> commands = new ArrayList<ICommand>();
		// Every entry with the builder ID is dropped; the other builders keep their order.
		for (ICommand command : description.getBuildSpec()) {
			if (!BUILDER_ID.equals(command.getBuilderName())) {
				commands.add(command);
			}
		}
		description.setBuildSpec(commands.toArray(new ICommand[commands.size()]));
		project.setDescription(description, null);
	}
}
