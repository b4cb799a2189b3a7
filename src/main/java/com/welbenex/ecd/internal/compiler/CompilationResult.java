/*
 * Collects the outcome of compiling one workspace resource: the type names it produced, its file
 * dependencies and the problems reported. The problems are kept in a growable array with a
 * separate count. refreshMarkers turns each recorded problem into a COBOL problem marker. The
 * marker goes on the resource named by the problem's originating file when that differs from the
 * compiled unit, or on the workspace root when the file lies outside the workspace, and such
 * markers are tagged with the host file path. The static deleteMarkers uses that tag to remove
 * this unit's markers from its copyfile resources, while the other static helpers clear markers
 * across a project's source and copylib folders.
 */
package com.welbenex.ecd.internal.compiler;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CobolProjectInfo;
import com.welbenex.ecd.core.ICobolModelMarker;
import com.welbenex.ecd.internal.core.builder.impl.CobolBuilder;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Vector;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

@SuppressWarnings("unused")
public class CompilationResult {
	private static final String PGM = "CompilationResult";

	/**
	 * Marker attribute holding the compiled unit's full path in OS form, set on markers placed on
	 * another resource; deleteMarkers matches on it.
	 */
	private static final String MARKER_SOURCE_ATTR = "com.welbenex.ecd.core.other_resource";

	private IResource compilationUnit;
	private String fileName;
	private Vector<String> compiledTypes= new Vector<String>();
	private String[] fileDependencies;

	/**
	 * Only the first problemCount slots are filled; the array may have spare capacity until
	 * getProblems trims it.
	 */
	private IProblem[] problems;
	private int problemCount;

	private int unitIndex, totalUnitsKnown;

	public CompilationResult(IResource cu, int unitIndex, int totalUnitsKnown) {
		this.fileName = cu.getName();
		this.compilationUnit = cu;
		this.unitIndex = unitIndex;
		this.totalUnitsKnown = totalUnitsKnown;
	}

	public IResource getCompilationUnit() {
		return this.compilationUnit;
	}

	public void setFileDependencies(String[] paths) {
		fileDependencies = paths;
	}

	public String[] getFileDependencies() {
		return fileDependencies;
	}

	/**
	 * Returns a new array of the recorded type names in recording order, or null rather than an
	 * empty array when none were recorded.
	 */
	public String[] getJavaFiles() {
		int length = this.compiledTypes.size();
		if (length == 0)
			return null;
		String[] result = new String[length];
		compiledTypes.copyInto(result);
		return result;
	}

	public String getFileName() {
		return fileName;
	}

	public IProblem[] getProblems() {
		// Trims the backing array to the used count so callers see no empty slots, e.g. 7 problems
		// in a 10-slot array become a 7-slot array; the trimmed array is kept, so the next record
		// doubles it again.
		if (problems != null && problemCount != problems.length) { // resize  to avoid wasting space
			IProblem[] resized = new IProblem[problemCount];
			System.arraycopy(problems, 0, resized, 0, problemCount);
			problems = resized;
		}
		return problems;
	}

	/**
	 * Scans only the filled slots and stops at the first severe error.
	 */
	public boolean hasSevereErrors() {
		if (problems != null) {
			for (int i = 0; i < problemCount; i++)
				if (problems[i].isSevereError())
					return true;
		}
		return false;
	}

	public boolean hasErrors() {
		if (problems != null) {
			for (int i = 0; i < problemCount; i++)
				if (problems[i].isError())
					return true;
		}
		return false;
	}

	/**
	 * Counts only problems whose isError is true, so warnings and info are not included.
	 */
	public int getErrorCount() {
		int errorCount = 0;
		if (problems != null) {
			for (int i = 0; i < problemCount; i++)
				if (problems[i].isError())
					errorCount++;
		}
		return errorCount;
	}

	public int getProblemCount() {
		return problemCount;
	}

	public boolean hasProblems() {
		return problemCount != 0;
	}

	public boolean hasWarnings() {
		if (problems != null) {
			for (int i = 0; i < problemCount; i++) {
				if (problems[i].isWarning())
					return true;
			}
		}
		return false;
	}

	/**
	 * A null array is ignored; names are appended in order and duplicates are kept.
	 */
	public void record(String[] classNames) {
		if (classNames == null)
			return;

		for (String className : classNames) {
			record(className);
		}
		
	}

	public void record(String className) {
		compiledTypes.addElement(className);
	}

	/*
	 * Record a new problem detected during compilation
	 */
	public void record(IProblem newProblem) {
		if (newProblem == null)
			return;
		// The array is allocated when the count is zero and doubled when full, so capacity goes 5,
		// 10, 20 as the first, sixth and eleventh problems arrive.
		if (problemCount == 0) {
			problems = new IProblem[5];
		} else if (problemCount == problems.length) {
			//resize the problems array
			int length = problemCount;
			System.arraycopy(problems, 0, (problems = new IProblem[length*2]), 0, length);
		}
		problems[problemCount++] = newProblem;
}

	/*
	 * Record a set of new problem detected during compilation
	 */
	public void record(IProblem[] newProblems) {
		if (newProblems == null)
			return;
		for (IProblem newProblem : newProblems) {
			record(newProblem);
		}
	}

	private static void quicksort(IProblem[] problems,int start,int end) {
		if(start>=end) return;
		swap(problems, start, (start+end)/2);
		int left=start;
		IProblem pivot=problems[left];
		int pivotNum=pivot.getSourceStart();
		int pivotLine=pivot.getSourceLineNumber();
		for (int i = start+1; i <= end; i++)
		{
			IProblem swapProblem=problems[i];
			int positionStart=swapProblem.getSourceStart();
			if(positionStart<pivotNum) {
				left++;
				swap(problems, left, i);
			}
			else if(positionStart==pivotNum&&positionStart<0) {
				if(swapProblem.getSourceLineNumber()<pivotLine){
					left++;
					swap(problems, left, i);
				}
			}
									
		}
		swap(problems, start, left);
		quicksort(problems, start, left-1);
		quicksort(problems, left+1, end);
	}
	
	private static void swap(IProblem[] problems,int i,int j) {
		IProblem temp=problems[i];
		problems[i]=problems[j];
		problems[j]=temp;
	}
	
	/**
	 * Creates a COBOL model problem marker on the given resource and copies the message, severity,
	 * ID, character range and line number from the problem.
	 */
	static public IMarker createMarkerFromProblem(IResource resource, IProblem problem) throws CoreException
	{
		IMarker marker;

		marker = resource.createMarker(ICobolModelMarker.COBOL_MODEL_PROBLEM_MARKER);
		marker.setAttribute(IMarker.MESSAGE, problem.getMessage());

		int markerSeverity;
		// Info and warning map to their marker levels; every other severity becomes an error
		// marker.
		switch (problem.getSeverity()) {
			case IProblem.SEVERITY_INFO:
				markerSeverity = IMarker.SEVERITY_INFO;
				break;
			case IProblem.SEVERITY_WARNING:
				markerSeverity = IMarker.SEVERITY_WARNING;
				break;
			default:
				markerSeverity = IMarker.SEVERITY_ERROR;
		}
		marker.setAttribute(IMarker.SEVERITY, markerSeverity);
		marker.setAttribute("ID", new Integer(problem.getID()));

		int start = problem.getSourceStart();
		int end = problem.getSourceEnd();
		// A negative start means no character range is recorded, only the line. The end is made
		// exclusive by adding one, and a negative end collapses to one character, e.g. start 40
		// with end -1 gives CHAR_START 40 and CHAR_END 41.
		if (start >= 0) {
			marker.setAttribute(IMarker.CHAR_START, new Integer(start));
			if (end < 0)
				end = start;
			marker.setAttribute(IMarker.CHAR_END, new Integer(end+1));
		}

		marker.setAttribute(IMarker.LINE_NUMBER, new Integer(problem.getSourceLineNumber()));

		String locationString = "line "+problem.getSourceLineNumber();
		if (locationString != null)
			marker.setAttribute(IMarker.LOCATION, locationString);

		if (CobolCore.debugMode) {
			CobolCore.debug("CompilationResult.createMarkerFromProblem(): problem.getSourceLineNumber()="+problem.getSourceLineNumber()+". "+
					"location="+locationString+". ");
		}

		return marker;
	}

	/**
	 * Maps the problem's originating file to a workspace resource other than the compiled unit. It
	 * returns the workspace root when no workspace file matches the location. It returns null when
	 * there is no originating file, when the file is the unit itself, when the resource does not
	 * exist, or on any exception.
	 */
	private IResource getOtherProblemResource(IProblem problem){

		if (problem == null)
			return null;

		String originatingFilename = problem.getOriginatingFilename();
		if (originatingFilename == null)
			return null;

		try {
			// Canonicalising resolves relative path segments, so the location lookup compares like
			// with like.
			String canonicalFileName = (new File(originatingFilename)).getCanonicalPath();
			Path eCorePath = new Path(canonicalFileName);
			IResource resource = compilationUnit.getProject().getWorkspace().getRoot().getFileForLocation(eCorePath);
			if (resource == null) {
				URI locationURI = new File(canonicalFileName).toURI();
				// Several workspace files can map to one location; only the first match is used.
				IFile[] file = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(locationURI);
				if (file != null && file.length > 0) {
					resource = file[0];
				} else {
					// not inside the workspace
					return ResourcesPlugin.getWorkspace().getRoot();
				}
			}
			if (resource.exists()) {
				if (compilationUnit != resource && !compilationUnit.equals(resource)) {
					return resource;
				}
			} else {
				CobolCore.log("Resource does not exist: " + canonicalFileName);
			}
		} catch (Exception e) {
			return null;
		}

		return null;
	}

	private IResource[] getOtherProblemResources(IProblem[] problemList) {

		IResource otherResource;
		HashSet<IResource> uniqueResources;

		if (problemList == null)
			return null;
		int len = problemList.length;
		if (len == 0)
			return null;

		uniqueResources = new HashSet<IResource>();

		for (int i=0;i<len;i++) {
			otherResource = getOtherProblemResource(problemList[i]);
			if (otherResource != null)
				uniqueResources.add(otherResource);
		}

		return uniqueResources.toArray(new IResource[0]);
	}

	/**
	 * Walks the container recursively, clearing problems on each non-container member through
	 * CobolBuilder.removeProblemsFor. An exception ends the walk of the current container only and
	 * is logged.
	 */
	public static void deleteMarkersFromResourcesInContainer(IContainer container) {
		IResource[] resources;
		try {
			resources = container.members();
			if (resources != null) {
				for (IResource aResource : resources) {
					if (aResource instanceof IContainer) {
						deleteMarkersFromResourcesInContainer((IContainer)aResource);
					}
					else {
						CobolBuilder.removeProblemsFor(aResource);
					}
				}
			}
		} catch (Exception exc) {
			CobolCore.log(exc);
		}
	}

	/**
	 * Does nothing for a null, missing or closed project. The source folder, copylib folder and
	 * project are each cleared in their own try block, so a failure in one still lets the others
	 * run; those failures are not logged.
	 */
	public static void deleteAllCobolMarkers(IProject project) {
		if (project == null) { return; }
		else if (!project.exists()) { return; }
		else if (!project.isOpen()) { return; }
		try {
			IResource res = CobolCore.getFolderResource(project, CobolCore.getCobolSourceFolder(project));
			if (res != null) {
				deleteMarkersFromResourcesInContainer((IContainer)res);
			}
		} catch (Exception e) { }
		try {
			IResource res = CobolCore.getFolderResource(project, CobolCore.getCopylibFolder(project));
			if (res != null) {
				deleteMarkersFromResourcesInContainer((IContainer)res);
			}
		} catch (Exception e) { }
		try {
			CobolBuilder.removeProblemsFor(project);
		} catch (Exception e) { }
	}


	/**
	 * Deletes PROBLEM markers, subtypes included, from the unit and everything beneath it. It then
	 * removes the markers this unit placed on its copyfile resources, matched by
	 * MARKER_SOURCE_ATTR.
	 */
	public static void deleteMarkers(IResource compilationUnit) {

		IResource[] otherProblemResources;
		IResource problemResource;

		// Must be in the same form refreshMarkers stores, a full workspace path in OS form, for
		// the attribute match to succeed.
		String hostFilePath = compilationUnit.getFullPath().toOSString();

		try {
			if (compilationUnit.exists())
				compilationUnit.deleteMarkers(IMarker.PROBLEM, true,
							IResource.DEPTH_INFINITE);
		}
		catch (CoreException e) {
			CobolCore.log(e);
		}

		/*
		 * delete the markers of other resources
		 */

		CobolProjectInfo projectInfo = CobolCore.getProjectInfo(compilationUnit.getProject());
		if (projectInfo != null) {
			otherProblemResources = projectInfo.getResources(projectInfo.getSourceCopyfiles(compilationUnit));
		} else {
			otherProblemResources = null;
		}
		if (otherProblemResources != null) {
			int numberOfProblemResources = otherProblemResources.length;
			boolean hostFilepathRemoved = false;
			for (int i = 0; i < numberOfProblemResources; i++) {
				problemResource = otherProblemResources[i];
				// After one workspace-root entry has been searched, later root entries are
				// skipped, since a root search at infinite depth already covers the whole
				// workspace.
				if (!((problemResource instanceof IWorkspaceRoot)&&hostFilepathRemoved)) {
					if (CobolCore.debugMode)
						CobolCore.debug("deletemarkers(IResource): problemResource.getName()="+problemResource.getName());
					try {
						// Resources in closed projects are skipped, while the root is always
						// searched.
						if (problemResource != null && (problemResource instanceof IWorkspaceRoot || problemResource.getProject().isOpen())) {
							if (problemResource instanceof IWorkspaceRoot) {
								hostFilepathRemoved = true;
							}
							IMarker[] markers = problemResource.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
							if (markers!=null) {
								for (IMarker marker : markers) {
									try {
										String sourceFile = (String)marker.getAttribute(MARKER_SOURCE_ATTR);
										if (sourceFile!=null) {
											if (sourceFile.equals(hostFilePath)) {
												try {
													marker.delete();
												} catch (CoreException e) {
													CobolCore.log(e);
												}
											}
										}
									} catch (Exception e2) {
										CobolCore.log(e2);
									}
								}
							}
						}
					} catch (Exception e) {
						CobolCore.log(e);
						continue;
					}
				}
			}
		}

	}

	/*
	 * Create markers for the recorded problems of this compilation unit
	 */

	public void refreshMarkers() {
		// Adds markers without removing existing ones, so running it twice for the same problems
		// gives duplicate markers unless deleteMarkers runs in between.
		int numberOfProblems = 0;

		String hostFilePath = compilationUnit.getFullPath().toOSString();

		IProblem[] problems = getProblems();
		IProblem problem;
		if ((problems != null) && ((numberOfProblems = problems.length) > 0)) {
			for (int i = 0; i < numberOfProblems; i++) {
				try {
					problem = problems[i];
					IResource elsewhereProblemFile = getOtherProblemResource(problem);
					IMarker marker;

					// Problems from another file are marked on that file and tagged with the host
					// path so deleteMarkers can find them; all other problems are marked on the
					// unit untagged.
					if (elsewhereProblemFile != null) {
						marker = createMarkerFromProblem(elsewhereProblemFile, problem);
						if (marker != null) {
							marker.setAttribute(MARKER_SOURCE_ATTR, hostFilePath);
							if (elsewhereProblemFile instanceof IWorkspaceRoot) {
								String location =((String)marker.getAttribute(IMarker.LOCATION));
								marker.setAttribute(IMarker.LOCATION,"[WkSp External] "+location+":"+problem.getOriginatingFilename());
							}
						}
					}
					else {
						marker = createMarkerFromProblem(compilationUnit, problem);
					}

				} catch (CoreException e) {
					CobolCore.log(e);
					continue;
				}
			}
		}

	}
}
