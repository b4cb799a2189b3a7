/*
 * Keeps each COBOL project's copybook and source tables, markers and generated outputs in step
 * with workspace changes, and persists those tables. Events arrive in resourceChanged: a project's
 * pre-close saves its tables, while pre- and post-build deltas are walked by one visitor. The
 * visitor sorts each resource into COBOL source, known copybook or COBOL project, and handles
 * adds, removals and moves. Helpers unlink copybooks from sources, delete intermediate Java files
 * and touch sources so the next build recompiles them. As save participant it writes the tables of
 * open COBOL projects on full save and shutdown.
 */
package com.welbenex.ecd.internal.core;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CobolProjectInfo;
import com.welbenex.ecd.core.CompilerOptions;
import com.welbenex.ecd.core.ExecutionOptions;
import com.welbenex.ecd.internal.compiler.CompilationResult;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ISaveContext;
import org.eclipse.core.resources.ISaveParticipant;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;

public class CobolModelManager implements IResourceChangeListener, ISaveParticipant {
	/**
	 * Created on the first build event and reused for every later one; visit keeps no state
	 * between deltas, so reuse is harmless.
	 */
	protected IResourceDeltaVisitor myResourceDeltaVisitor = null;
	private static final String PGM = "CobolModelManager";
	
	/**
	 * Prefixes each message with the class name and emits it only in debug mode.
	 */
	private static void debug(String str) {
		if (CobolCore.debugMode) {
			CobolCore.debug(PGM + ": " + str);
		}
	}
	
	/**
	 * Builds a new CobolModel on every call; callers do not share an instance.
	 */
	public static CobolModel getCobolModel(IWorkspace workspace) {
		return new CobolModel(workspace);
	}
	
	private static CobolModelManager fgManager = null;
	// Singleton manager.  Should only need one
	public static synchronized CobolModelManager getCobolModelManager() {
		// The method is synchronized, so concurrent first calls still create only one manager.
		if (fgManager == null) {
			fgManager = new CobolModelManager();
		}
		return fgManager;
	}
	
	public void resourceChanged(IResourceChangeEvent event) {
		final IResource resource = event.getResource();
		final int type = event.getType();
		
		if (CobolCore.debugMode) {
			debug("resourceChanged(IResourceChangeEvent event): event=" + event + ". resource=" + resource + ". type=" + type + ". ");
			if (resource == null) {
				debug("resourceChanged(IResourceChangeEvent event): resource is null.");
			}
			else {
				debug("resourceChanged(IResourceChangeEvent event): resource.getName()=" + resource.getName() + ". ");
			}
		}
		
		switch (type) {
		case IResourceChangeEvent.PRE_CLOSE:
			if (CobolCore.debugMode) {
				debug("resourceChanged(IResourceChangeEvent event): pre_close type.");
			}
			
			// Projects that are not COBOL projects have no tables to save.
			if (! CobolCore.isCobolProject(resource)) {
				if (CobolCore.debugMode) {
					debug("resourceChanged(IResourceChangeEvent event): not a cobol project, returning.");
				}
				break;
			}
			// For a pre-close event the event's resource is the closing project, so the cast
			// holds; tables are written while the project is still open.
			CobolProjectInfo projectInfo = CobolCore.getProjectInfo((IProject)resource);
			if (projectInfo != null) {
				projectInfo.saveTables();
			}
			break;
			
		case IResourceChangeEvent.PRE_BUILD:
		case IResourceChangeEvent.POST_BUILD:
			if (CobolCore.debugMode) {
				debug("resourceChanged(IResourceChangeEvent event): post  build or pre  build.");
			}
			
			// Only cobol files, copybooks and cobol projects are handled
			IResourceDelta delta = event.getDelta();
			
			if (CobolCore.debugMode && delta != null) {
				debug("resourceChanged(IResourceChangeEvent event): delta=" + delta + ". delta.getFullPath()=" + delta.getFullPath() + ". children.=");
				IResourceDelta[] children = delta.getAffectedChildren();
				int len = children.length;
				for (int i = 0; i < len; i++) {
					IResourceDelta child = children[i];
					debug("resourceChanged(IResourceChangeEvent event): child=" + child.getFullPath() + ", ");
				}
			}
			
			if (CobolCore.debugMode) {
				if (delta == null) {
					debug("resourceChanged(IResourceChangeEvent event): delta is NULL, so STOP. xxxxxxxxxxxxxx   STOP  xxxxxxxxxxxxxxxxxxx");
				}
			}
			
			if (delta == null) {
				break;
			}
			
			if (myResourceDeltaVisitor == null) {
				myResourceDeltaVisitor = new IResourceDeltaVisitor() {
					public boolean visit(IResourceDelta delta) {
						final int kind = delta.getKind();
						final int flags = delta.getFlags();
						final IResource resource = delta.getResource();
						
						if (CobolCore.debugMode) {
							debug("resourceChanged() new IResourceDeltaVisitor(){visit()}: kind=" + kind + ". flags=" + flags + ". ");
						}
						
						boolean cobolFile = false;
						boolean copyFile = false;
						boolean cobolProject = false;
						if (resource instanceof IFile) {
							String ext = resource.getFileExtension();
							// Files with a system extension are skipped before any classification
							// or table lookup.
							if ((ext != null) && CobolCore.systemFileExt.contains(ext)) {
								return true;
							}
							
							cobolFile = CobolCore.isCobolFile(resource);
							// Not a cobol source, so check whether it is a known copybook
							if (!cobolFile) {
								copyFile = isInCopyFileTable(resource);
							}
						}
						else if (resource instanceof IProject) {
							cobolProject = CobolCore.isCobolProject(resource);
						}
						
						// Returning true for unrelated resources keeps the walk going into their
						// children, so COBOL files inside ordinary folders are still reached.
						if (! (cobolFile || cobolProject || copyFile)) {
							return true;
						}
						
						if (CobolCore.debugMode) {
							debug("resourceChanged() new IResourceDeltaVisitor(){visit()}: =we are visiting a cobol file, project, or copyfile!, kind=" + kind);
						}
						
						switch (kind) {
						case IResourceDelta.ADDED:
							if (CobolCore.debugMode) {
								debug("resourceChanged() new IResourceDeltaVisitor(){visit()}: kind is ADDED. ");
							}
							
							// Without MOVED_FROM the resource is new rather than the destination
							// of a move or rename.
							if ((flags & IResourceDelta.MOVED_FROM) != IResourceDelta.MOVED_FROM) {
								if (CobolCore.debugMode) {
									debug("resourceChanged() new IResourceDeltaVisitor(){visit()}: resource is new");
								}
								
								// This is a new resource, find out if it is a cobol file or project or a copybook
								if (cobolFile || cobolProject) {
									if (CobolCore.debugMode) {
										debugVisit(" resource is cobol file or project, not a copy file");
									}
									
									//If it's a cobol file or project, set its default options
									CompilerOptions.getDefault().setInitialValues(resource);
									ExecutionOptions.getDefault().setInitialValues(resource);
								}
								else {
									if (CobolCore.debugMode) {
										debugVisit(" resource is copyfile. ");
									}
								}
							}
							else {// MOVED_FROM
								// On the destination side the old path is resolved against the
								// workspace root, and work is done only if a file still exists
								// there.
								IPath path = delta.getMovedFromPath();
								if (cobolFile || copyFile) {
									if (CobolCore.debugMode) {
										debug("resourceChanged() new IResourceDeltaVisitor(){visit()}: resource is a cobol or copy file that is a target of a move or rename. ");
									}
									IFile fileSource = resource.getWorkspace().getRoot().getFile(path);
									if (fileSource.exists()) {
										if (cobolFile) {
											if (CobolCore.debugMode) {
												debugVisit(" cobol file move. ");
											}
											// Clears the old location's tables, markers and
											// intermediate outputs. It then clears markers on the
											// new location and touches it so the builder compiles
											// it again.
											removeAssociatedResources(fileSource);
											try {
												CompilationResult.deleteMarkers(resource);
											}
											catch (Exception e) {
											}
											//do this in order to force a rebuild
											if (resource.exists()) {
												try {
													resource.touch(new NullProgressMonitor());
												}
												catch (Exception e) {
												}
											}
										}
										else {
											if (CobolCore.debugMode) {
												debugVisit(" copyfile move. ");
											}
											moveCopyfile(fileSource, resource);
										}
									}
								}
								else {
									// Reached only for a COBOL project, since neither file flag is
									// set; a null lookup result is skipped.
									IProject projectSource = (IProject)resource.getWorkspace().getRoot().findMember(path);
									if (projectSource != null && projectSource.exists()) {
										if (CobolCore.debugMode) {
											debugVisit(" cobol project move. ");
										}
										moveCobolProject(projectSource, (IProject)resource);
									}
								}
							}
							break;
							
						case IResourceDelta.REMOVED:
							if (CobolCore.debugMode) {
								debug("resourceChanged() new IResourceDeltaVisitor(){visit()}: kind is REMOVED. ");
							}
							// A removal without MOVED_TO is a real deletion; with it, this delta
							// is the source side of a move.
							if ((flags & IResourceDelta.MOVED_TO) != IResourceDelta.MOVED_TO) {
								//delete
								if (cobolFile) {
									if (CobolCore.debugMode) {
										debugVisit(" cobol file is being removed. ");
									}
									removeAssociatedResources(resource);
								}
								else if (copyFile) {
									if (CobolCore.debugMode) {
										debugVisit(" copyfile is being removed. ");
									}
									removeCopyfile(resource);
								}
								else {
									if (CobolCore.debugMode) {
										debugVisit(" project is being removed. ");
									}
									removeCobolProject((IProject)resource);
								}
							}
							else {// MOVED_TO
								// Mirrors the MOVED_FROM branch from the source side: the old
								// resource is cleaned up and the existing destination is touched.
								IPath path = delta.getMovedToPath();
								if (cobolFile || copyFile) {
									IFile fileDest = resource.getWorkspace().getRoot().getFile(path);
									if (fileDest.exists()) {
										if (cobolFile) {
											if (CobolCore.debugMode) {
												debugVisit(" 1. cobol file is source of move or rename. ");
											}
											removeAssociatedResources(resource);
											try {
												CompilationResult.deleteMarkers(fileDest);
											}
											catch (Exception e) {
											}
											//do this in order to force a rebuild
											if (fileDest.exists()) {
												try {
													fileDest.touch(new NullProgressMonitor());
												}
												catch (Exception e) {
												}
											}
										}
										else {
											if (CobolCore.debugMode) {
												debugVisit(" 2. copyfile is source of move or rename. ");
											}
											moveCopyfile(resource, fileDest);
										}
									}
								}
								else {
									IProject projectDest = (IProject)resource.getWorkspace().getRoot().findMember(path);
									if (projectDest.exists()) {
										if (CobolCore.debugMode) {
											debugVisit(" 3. project is source of move or rename. ");
										}
										moveCobolProject((IProject)resource, projectDest);
									}
								}
							}
							break;
							
						case IResourceDelta.CHANGED:
							if (CobolCore.debugMode) {
								debug("resourceChanged() new IResourceDeltaVisitor(){visit()}: kind is CHANGED, flags=" + flags + ".");
							}
							// Plain content changes are only logged and leave the tables
							// untouched.
							break;
						}
						
						// Every path through visit returns true, so the whole delta tree is
						// walked.
						return true;
					}
					
					private void debugVisit(String s) {
						if (CobolCore.debugMode) {
							debug("resourceChanged() new IResourceDeltaVisitor(){visit()}:" + s);
						}
					}
				};
			}
			
			if (CobolCore.debugMode) {
				debug("resourceChanged(IResourceChangeEvent event): Before delta.accept(myResourceDeltaVisitor): myResourceDeltaVisitor=" + myResourceDeltaVisitor);
			}
			
			try {
				// An exception stops the walk, so later nodes go unvisited; it is logged instead
				// of escaping the listener.
				delta.accept(myResourceDeltaVisitor);
			}
			catch (Exception e) {
				CobolCore.log(e);
			}
			
			break;
		}
	}
	
	/**
	 * Deletes the file of the same name in the build output folder, then touches the COBOL source
	 * so the next build recompiles it. The delete happens only when the copybook lies under the
	 * project's resources folder, compared as workspace paths. Example: resources folder /P/res
	 * and copybook /P/res/sub/A.cpy delete member A.cpy directly inside the output folder, since
	 * only the last segment is looked up.
	 */
	private void cobolSourceNeedsRebuild(IResource copyfileResource, IResource cobolSourceResource) {
		if (CobolCore.debugMode) {
			debug("cobolSourceNeedsRebuild(): COBOL source file '" + cobolSourceResource + "' needs to be rebuilt, copyfileResource=" + copyfileResource);
		}
		//delete output from destination folder
		IProject project = copyfileResource.getProject();
		
		IPath resourcesDir = new Path(CobolCore.getResourcesFolder(project));		
		if (resourcesDir.isPrefixOf(copyfileResource.getFullPath())) {
			IPath outputFolderPath = new Path(CobolCore.getBuildOutputFolder(project));
			IResource container = project.getWorkspace().getRoot().findMember(outputFolderPath);
			if (CobolCore.debugMode) {
				debug("cobolSourceNeedsRebuild(): container=" + container);
			}
			
			if (container != null) {
				// The cast requires the output folder path to name a folder or project.
				IResource deleteFile = ((IContainer)container).findMember(copyfileResource.getFullPath().lastSegment());
				if (CobolCore.debugMode) {
					debug("cobolSourceNeedsRebuild(): member=" + deleteFile);
				}
				
				if (deleteFile != null && deleteFile instanceof IFile) {
					try {
						IFile deleteIFile = (IFile)deleteFile;
						if (CobolCore.debugMode) {
							debug("cobolSourceNeedsRebuild(): Deleting file: " + deleteIFile);
						}
						// Forced delete, keeping no local history.
						deleteIFile.delete(true, false, null);
					}
					catch (Exception e) {
						CobolCore.log(e);
					}
				}
			}
		}
		//do this in order to force a rebuild
		try {
			// Touching marks the source as changed for the builder; a failure is ignored and no
			// rebuild is requested.
			cobolSourceResource.touch(new NullProgressMonitor());
		}
		catch (Exception e) {
		}
	}

	/**
	 * True when the open project's tables return any sources array for the file, even an empty
	 * one. False for null, for closed or missing projects, and for projects without tables.
	 */
	private boolean isInCopyFileTable(IResource resource) {
		if (CobolCore.debugMode) {
			debug("isInCopyFileTable(IResource resource): resource=" + resource + ". resource.getName()=" + resource.getName() + ". ");
		}
		
		if (resource == null) {
			return false;
		}
		IProject project = resource.getProject();
		if (project != null && project.exists() && project.isOpen()) {
			CobolProjectInfo projectInfo = CobolCore.getProjectInfo(project);
			if (projectInfo == null) {
				return false;
			};
			IResource[] sources = projectInfo.getCopyfileSources(resource);
			if (sources != null) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Order matters: markers first, then intermediate outputs found through getSourceTargets, and
	 * only then removeFromTables, because that lookup needs the entries the removal drops.
	 */
	private void removeAssociatedResources(IResource cobolResource) {
		if (CobolCore.debugMode) {
			debug("Called removeAssociatedResources(" + cobolResource + ")");
		}
		if (cobolResource == null) {
			return;
		}
		
		IProject project = cobolResource.getProject();
		if (project != null && project.exists() && project.isOpen()) {
			CobolProjectInfo projectInfo = CobolCore.getProjectInfo(project);
			if (projectInfo == null) {
				return;
			}
			
			if (CobolCore.debugMode) {
				debug("Removing markers for resource");
			}
			CompilationResult.deleteMarkers(cobolResource);
			
			// Delete intermediate sources
			String[] intermediateSources = projectInfo.getSourceTargets(cobolResource);
			removeJavaIntermediateSource(cobolResource, intermediateSources);
			projectInfo.removeFromTables(cobolResource);
			
			if (CobolCore.debugMode) {
				debug("Done");
			}
		}
	}
	
	/**
	 * Breaks both directions of the copybook-source link for each source that uses the copybook,
	 * then asks for each source to be rebuilt.
	 */
	private void removeCopyfile(IResource copyfileResource) {
		if (CobolCore.debugMode) {
			debug("removeCopyfile(IResource copyfileResource): copyfileResource=" + copyfileResource);
		}
		if (copyfileResource == null) {
			return;
		}
		
		IProject project = copyfileResource.getProject();
		if (project != null && project.exists() && project.isOpen()) {
			CobolProjectInfo projectInfo = CobolCore.getProjectInfo(project);
			if (projectInfo == null) {
				return;
			}
			
			IResource[] sources = projectInfo.getCopyfileSources(copyfileResource);
			if (sources != null) {
				int length = sources.length;
				for (int i = 0; i < length; i++) {
					IResource cobolSourceResource = sources[i];
					projectInfo.removeCopyfileSource(copyfileResource, cobolSourceResource);
					projectInfo.removeSourceCopyfile(cobolSourceResource, copyfileResource);
					cobolSourceNeedsRebuild(copyfileResource, cobolSourceResource);
				}
			}
		}
	}
	
	private void removeCobolProject(IProject project) {
		// nothing to do
	}
	
	/**
	 * Both projects must be open and have tables, but only the old project's tables change. The
	 * old copybook is unlinked from each of its sources and each source is rebuilt; nothing is
	 * recorded for the new location.
	 */
	private void moveCopyfile(IResource oldCopybookResource, IResource newCopybookResource) {
		if (CobolCore.debugMode) {
			debug("Called moveCopyfile, copyfileSource=" + oldCopybookResource + ", copyfileDest=" + newCopybookResource);
		}
		if (oldCopybookResource == null || newCopybookResource == null) {
			return;
		}
		
		IProject project = oldCopybookResource.getProject();
		if (project != null && project.exists() && project.isOpen()) {
			CobolProjectInfo projectInfo = CobolCore.getProjectInfo(project);
			if (projectInfo == null) {
				return;
			}
			
			IProject destProject = newCopybookResource.getProject();
			if (destProject != null && destProject.exists() && destProject.isOpen()) {
				CobolProjectInfo destProjectInfo = CobolCore.getProjectInfo(destProject);
				if (destProjectInfo == null) {
					return;
				}
				
				IResource[] sourcesArray = projectInfo.getCopyfileSources(oldCopybookResource);
				if (sourcesArray != null) {
					// Drop the old copyfile from the tables and rebuild its sources
					if (CobolCore.debugMode) {
						debug("copyfile does exist in the tables");
					}
					int size = sourcesArray.length;
					for (int i = 0; i < size; i++) {
						IResource cobolSourceResource = sourcesArray[i];
						if (CobolCore.debugMode) {
							debug("i=" + i + ", cobolSource=" + cobolSourceResource);
						}
						
						projectInfo.removeCopyfileSource(oldCopybookResource, cobolSourceResource);
						projectInfo.removeSourceCopyfile(cobolSourceResource, oldCopybookResource);
						cobolSourceNeedsRebuild(oldCopybookResource, cobolSourceResource);
					}
				}
			}
		}
	}
	
	private void moveCobolProject(IProject oldProject, IProject newProject) {
		// nothing to do
	}
	
	/**
	 * Outputs are file-system locations; getFileForLocation gives null for ones outside the
	 * workspace, and those are skipped. Each Java file is deleted with its source map, e.g.
	 * /ws/P/gen/Prog.java and /ws/P/gen/Prog.java.smap. If the Java delete throws, its map is not
	 * tried and the error is logged; map failures are ignored.
	 */
	public static void removeJavaIntermediateSource(IResource sourceFile, String[] outputs) {
		if ((sourceFile == null) || (outputs == null)) {
			return;
		}
		final int length = outputs.length;
		if (length == 0) {
			return;
		}
		
		IWorkspaceRoot root = sourceFile.getWorkspace().getRoot();
		for (int i = 0; i < length; i++) {
			try {
				String outputFile = outputs[i];
				IFile iOutputFile =  root.getFileForLocation(new Path(outputFile));
				if (iOutputFile != null) {
					// Delete Java intermediate source file
					iOutputFile.delete(true, false, null);
					
					// Delete source map file
					try {
						String mapFile = outputFile + ".smap";
						IFile iMapFile =  root.getFileForLocation(new Path(mapFile));
						if (iMapFile != null) {
							iMapFile.delete(true, false, null);
						}
					}
					catch (Exception e) {
					}
				}
			}
			catch (Exception e) {
				CobolCore.log(e);
			}
		}
	}
	
	public void doneSaving(ISaveContext context) {
		// nothing to do
	}
	
	public void prepareToSave(ISaveContext context) throws CoreException {
		// nothing to do
	}
	
	public void rollback(ISaveContext context) {
		// nothing to do
	}
	
	public void saving(ISaveContext context) throws CoreException {
		if (context == null) {
			return;
		}
		
		// Snapshots and any other save kind do nothing; only a full save writes tables.
		switch (context.getKind()) {
		case ISaveContext.SNAPSHOT:
			break;
			
		case ISaveContext.FULL_SAVE:
			saveTables(ResourcesPlugin.getWorkspace());
			
			// needDelta asks the workspace to keep a resource delta from this save for the
			// participant's next activation.
			context.needDelta();
			
			break;
		}
	}

	/**
	 * Writes the tables of each existing, open COBOL project; closed projects are skipped, and
	 * their tables were written at pre-close.
	 */
	private void saveTables(IWorkspace workspace) {
		if (workspace == null) {
			return;
		}
		
		IProject[] projects = workspace.getRoot().getProjects();
		if (projects == null) {
			return;
		}
		
		final int length = projects.length;
		for (int i = 0; i < length; i++) {
			IProject project = projects[i];
			if (project != null && project.exists() && project.isOpen() && CobolCore.isCobolProject(project)) {
				CobolProjectInfo projectInfo = CobolCore.getProjectInfo(project);
				if (projectInfo != null) {
					projectInfo.saveTables();
				}
			}
		}
	}

	/**
	 * Writes every open COBOL project's tables once more, through the same path as a full save.
	 */
	public void shutdown(IWorkspace workspace) {
		// nothing else to do
		saveTables(workspace);
	}
}
