package com.welbenex.ecd.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.URI;
import java.util.Enumeration;
import java.util.Hashtable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * A Project has a Cobol Project Info which is used for holding information
 * to help in compilation and so dependencies do not need to be re-determined
 * each time the project is opened.
 * 1) copyfileToSourcesTable provides a list of copyfiles and which
 *    sources use them.
 * 2) sourceToCopyfilesTable provides a list of sources and which
 *    copyfiles they use.
 * 3) sourceToJavafilesTable provides a list of Cobol programs and the
 *    Java files they compile to.
 * This information is stored in a private file. 
 */

public class CobolProjectInfo {
	private static final String PROJECT_INFO_FILENAME = ".ecobol_project";  //$NON-NLS-1$
	
	private Hashtable<String,String[]> copyfileToSourcesTable; //map copyfiles to source(s)
	private Hashtable<String,String[]> sourceToCopyfilesTable;
	private Hashtable<String,String[]> sourceToJavafilesTable;
	private boolean tablesLoaded = false;
	private boolean changed = false;
	private IProject project;
	
	private static void debug(String str) {
		if (CobolCore.debugMode) {
			CobolCore.debug("CobolProjectInfo: "+str);
		}
	}

	
	public CobolProjectInfo(IProject project) {
		if (CobolCore.debugMode) {
			debug("CobolProjectInfo() constructor. Start. ");
		}
		this.project = project;
	}
	
    
	private static boolean isProjectInfoClass(String className) {
		return Hashtable.class.getName().equals(className)
			|| String.class.getName().equals(className)
			|| String[].class.getName().equals(className);
	}

	private void readObjectToTables(ObjectInputStream bodyInputStream) throws ClassNotFoundException, IOException {
			copyfileToSourcesTable = (Hashtable<String,String[]>) bodyInputStream.readObject();
			sourceToCopyfilesTable = (Hashtable<String,String[]>) bodyInputStream.readObject();
			sourceToJavafilesTable = (Hashtable<String,String[]>) bodyInputStream.readObject();
	}
	
	/**
	 * Loads data from project properties file into private data.
	 * The information is stored in a private file.
	 */
	private void loadTables() {
		if (CobolCore.debugMode) {
			debug("loadTables(): project="+project+". tablesLoaded="+tablesLoaded+". copyfileToSourcesTable= "+copyfileToSourcesTable +".");
		}
		if (project == null || tablesLoaded) {
			// Nothing to load.
			return;
		}
		try {		
			IPath filePath = project.getLocation().append(PROJECT_INFO_FILENAME);
			File projectInfoFile = filePath.toFile();
			if (CobolCore.debugMode) {
				debug(" loadTables(): path="+filePath.toString()+". file="+projectInfoFile+". ");
			}
			if (!projectInfoFile.exists()) {
				//There is no private file. Provide empty tables
				copyfileToSourcesTable = new Hashtable<String,String[]>();
				sourceToCopyfilesTable = new Hashtable<String,String[]>();
				sourceToJavafilesTable = new Hashtable<String,String[]>();
				tablesLoaded = true;
				return;
			} else {
				// There is a private file. Read it.
				FileInputStream fileInputStream = new FileInputStream(projectInfoFile);
				ObjectInputStream bodyInputStream;
				try {
					bodyInputStream = new ObjectInputStream(fileInputStream) {
						@Override
						protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
							if (!isProjectInfoClass(desc.getName())) {
								throw new InvalidClassException(desc.getName(), "Unexpected class in project information file");
							}
							return super.resolveClass(desc);
						}

						@Override
						protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
							throw new InvalidClassException("Unexpected proxy class in project information file");
						}
					};
				} catch (IOException e) {
					fileInputStream.close();
					throw e;
				}
				try {    	
					readObjectToTables(bodyInputStream);
					tablesLoaded = true;
					try {
						IWorkspace workspace = project.getWorkspace();
						IWorkspaceRoot root = workspace.getRoot();
						IFile file = root.getFileForLocation(filePath);
						if (file != null) {
							file.refreshLocal(IResource.DEPTH_ZERO, null);
						}
					} catch (CoreException e) {
						CobolCore.log(e);
					}
					return;
				} finally {					
					try {
						bodyInputStream.close();
					} catch (IOException e) {
						// unable to close stream
					}
				}
			}
		} catch (Exception e) {
			/*
			 * Unable to read the project information file. Provide empty tables
			 */
			CobolCore.log(e);
			copyfileToSourcesTable = new Hashtable<String,String[]>();
			sourceToCopyfilesTable = new Hashtable<String,String[]>();
			sourceToJavafilesTable = new Hashtable<String,String[]>();
			tablesLoaded = true;
		}
	}

	/**
	 * Save information to a private file for this project.
	 */
	public void saveTables() {
		if (CobolCore.debugMode) {
			debug("Called saveTables(): project="+project+". tablesLoaded="+tablesLoaded+". changed="+changed+".");
		}
		if (!tablesLoaded || !changed) {
			return;
		}
		try {  //could be an IO problem
			File projectInfoFile = project.getLocation().append(PROJECT_INFO_FILENAME).toFile();
			ObjectOutputStream bodyOutputStream = new ObjectOutputStream(new FileOutputStream(projectInfoFile));					
			try {
				bodyOutputStream.writeObject(copyfileToSourcesTable);
				bodyOutputStream.writeObject(sourceToCopyfilesTable);
				bodyOutputStream.writeObject(sourceToJavafilesTable);
				bodyOutputStream.flush();
			} finally {
				try {
					bodyOutputStream.close();
				} catch (IOException e) {
					//unable to close
				}
			}
			changed = false;
		} catch (Exception e){
			// Report error - unable to save project information properties to private file
			CobolCore.log(e);
		}
	}
	
	/**
	 * Clears all related resource information in tables for this project. Can be called
	 * when there's a problem with the resources in this project and you want a
	 * total recompile on next compilation.
	 */
	public void clearTables() {
		if (!tablesLoaded) {
			return;
		}
		copyfileToSourcesTable.clear();
		sourceToCopyfilesTable.clear();
		sourceToJavafilesTable.clear();
		changed = true;
	}
	
	/*
	 * getResourceString() and getResource() are used to convert IResources to
	 * location path strings and back.
	 * 
	 * getResource() obtains an IResource object from a resource file path string.
	 *   It does this by looking up the file in the root of the workspace using the
	 *   string file path as a Path object. If this fails, then it is done again using
	 *   a java.net.URI object. If that fails too, the workspace root is returned.
	 */
	public String getResourceString(IResource resource) {
		if (resource == null) {
			return null;
		}
		try {
			return resource.getLocation().toOSString();
		} catch (Exception e) {
			return null;
		}
	}
	
	/*
	 * This converts IResouce[] to String[]
	 */
	public String[] getResourceStrings(IResource[] resources) {
		if (resources == null) {
			return null;
		}
		int size = resources.length;
		if (size == 0) {
			return null;
		}
		String[] outputs = new String[size];
		for (int i=0; i<size; i++) {
			outputs[i]=getResourceString(resources[i]);
		}
		return outputs;	
	}
	
	/*
	 * This converts a path string into an IResource object.
	 */
	public IResource getResource(String resourcePath) {
					if (resourcePath == null) {
						return null;
					} else {
						IResource resource = project.getWorkspace().getRoot().getFileForLocation(new Path(resourcePath));
						if (resource == null) {
							java.net.URI uri = new File(resourcePath).toURI();
							IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(uri);
							if (files != null && files.length>0) {
								resource = files[0];
							} else {
								resource= ResourcesPlugin.getWorkspace().getRoot();	
							}

						}
						return resource;
					}

	}
	
	public IResource[] getResources(String[] resourcePaths) {
		if (resourcePaths == null) {
			return null;
		}
		int size=resourcePaths.length;
		if (size == 0) {
			return null;
		}
		IResource[] outputs = new IResource[size];
		for (int i=0; i<size; i++) {
			outputs[i] = getResource(resourcePaths[i]);
		}
		return outputs;
	}
	
	private String[] append(String[] array, String str) {
		if (array == null) {
			return new String[] {str};
		} else {
			int size = array.length;
			String[] newArray = new String[size+1];
			if (size > 0) {
				System.arraycopy(array, 0, newArray, 0, size);
			}
			newArray[size] = str;
			return newArray;
		}
	}
	
	/*
	 * getCopyfileSources returns a list of IResources contains all the 
	 * resources that use copyFile in their COPY statements. The
	 * list is used to determine the subset of source files that need
	 * to be re-compiled if the copyFile changes 
	 */
	public IResource[] getCopyfileSources(IResource copyFile) {
		if (CobolCore.debugMode) {
			debug("getCopyfileSources(IResource copyFile): copyFile="+copyFile);
		}
		return getCopyfileSources(getResourceString(copyFile));
	}
	
	public IResource[] getCopyfileSources(String copyFile) {
		if (CobolCore.debugMode) {
			debug("getCopyfileSources(String copyFile): copyFile="+copyFile);
		}
		return getResources(getCopyfileSourcesAsStrings(copyFile));
	}
	
	public String[] getCopyfileSourcesAsStrings(IResource copyFile){
		if (CobolCore.debugMode) {
			debug("getCopyfileSourcesAsStrings(IResource copyFile): ");
		}
		return getCopyfileSourcesAsStrings(getResourceString(copyFile));

	}

	public String[] getCopyfileSourcesAsStrings(String copyFileString) {
		if (CobolCore.debugMode) {
			debug("getCopyfileSourcesAsStrings(String copyFile): copyFile="+copyFileString+". tablesLoaded="+tablesLoaded+". copyfileToSourcesTable="+copyfileToSourcesTable+". ");
		}
		if (!tablesLoaded) {
			loadTables();
		}
		if (copyfileToSourcesTable == null) {
			return null;
		}
		String[] result = copyfileToSourcesTable.get(copyFileString);
		if (CobolCore.debugMode) {
			debug("getCopyfileSourcesAsStrings(String copyFile): result="+CobolCore.arrayToString(result)+". ");

		}
		return result;
	}
	
	public String getCopyFileLastCompileSrc(String copyFile) {
		if(!tablesLoaded) loadTables();
		String[] srcs = copyfileToSourcesTable.get(copyFile);
		if(srcs == null || srcs.length <=0)
			return "";
		return srcs[srcs.length-1];
	}

	public void addCopyfileSource(String copyFile, String source) {
		if (!tablesLoaded) {
			loadTables();
		}
		String[] sources = copyfileToSourcesTable.get(copyFile);
		sources = append(sources, source);
		setCopyfileSources(copyFile, sources);
	}
	
	public void addCopyfileSource(String copyfileString, IResource source) {
		addCopyfileSource(copyfileString, getResourceString(source));
	}
	
	public void addCopyfileSource(IResource copyfile, IResource source) {
		addCopyfileSource(getResourceString(copyfile), getResourceString(source));
	}
	
	public void setCopyfileSources(String copyFile, String[] sources) {
		if (!tablesLoaded) {
			loadTables();
		}
		if (CobolCore.debugMode) {
			debug("Called setCopyfileSources, copyfile="+copyFile+". sourceFiles="+CobolCore.arrayToString(sources));
		}
		if (sources == null) {
			copyfileToSourcesTable.remove(copyFile);
		} else {
			copyfileToSourcesTable.put(copyFile, sources);
		}			
		changed=true;
	}
	
	public void setCopyfileSources(String copyFileString, IResource[] sources) {
		setCopyfileSources(copyFileString, getResourceStrings(sources));
	}
	
	/**
	 * removes a source from the list of COBOL source files that use the specified copyfile
	 * @return true if the source was removed; false if the source was not there.
	 * If it was the last source in the list, the copyfile is removed from the table
	 * since no more sources remain for this copyfile.
	 * removeCopyfileSource can be called when you are told that the specified source file
	 * no longer uses this copyfile. However, you should also call
	 * removeSourceCopyfile to keep the two lists consistent.
	 */
	public boolean removeCopyfileSource(String copyFile, String source) {
		if (CobolCore.debugMode) {
			debug("removeCopyfileSource(String copyfile, String sourceFile): copyfile="+copyFile+". sourceFile="+source+".");

		}
		if (source == null) {
			return false;
		}
		String[] sources = getCopyfileSourcesAsStrings(copyFile);
		if (sources == null) {
			return false;
		}
		int size = sources.length;
		if (size == 0) {
			return false;
		}
		// Try to find the index of the source in the list of sources
		int i=0;
		while (i<size && !source.equals( sources[i])) {
			i++;
		}
		if (i == size) {
			// not found.
			return false;
		}
		
		// source was in list
		if (size == 1) {
			// no more sources for this copyfile. Remove it totally.
			setCopyfileSources(copyFile, (String[])null);
			return true;	
		} else {
			String[] listWithoutSource = new String[size-1];
			if (i>0) {
				// Copy the earlier items up to 'i', before 'i'.
				System.arraycopy(sources, 0, listWithoutSource, 0, i);
			}
			// Copy the items after 'i'.
			if (i<(size-1)) {
				System.arraycopy(sources, i+1, listWithoutSource, i, size-i-1);
			}
			setCopyfileSources(copyFile, listWithoutSource);
			return true;
		}
	}
	
	public boolean removeCopyfileSource(String copyFile, IResource source) {
		boolean removeSuccess = removeCopyfileSource(copyFile, getResourceString(source));
		if (CobolCore.debugMode) {
			debug("removeCopyfileSource(String copyfile, IResource sourceFile): did removed = "+removeSuccess);
		}
		return removeSuccess;
	}
	
	public boolean removeCopyfileSource(IResource copyfile, IResource source) {
		boolean removeSuccess = removeCopyfileSource(getResourceString(copyfile), getResourceString(source));
		if (CobolCore.debugMode) {
			debug("removeCopyfileSource(String copyfile, IResource sourceFile): did removed = "+removeSuccess);
		}
		return removeSuccess;
	}
	
	/*
	 * Returns an array of resources the given resource uses for COBOL copyfiles
	 */
	public String[] getSourceCopyfiles(IResource sourceFile) {
		String[] sourceCopyfiles = getSourceCopyfiles(getResourceString(sourceFile));
		if (CobolCore.debugMode) {
			debug("getSourceCopyfiles(IResource sourceFile): SourceCopyfiles="+CobolCore.arrayToString(sourceCopyfiles)+".");
		}
		return sourceCopyfiles;
	}
	
	//return false if the cobol program is not in the project
	public boolean isSourceInProject(String sourceFile){
		if (!tablesLoaded) {
			loadTables();
		}	
		
		if (sourceToJavafilesTable != null) {
			return sourceToJavafilesTable.containsKey(sourceFile);
			
		}
		return false;
	}
	
	public String[] getProgramsInProject(){
		if (!tablesLoaded) {
			loadTables();
		}	
		
		if (sourceToJavafilesTable != null) {
			return sourceToJavafilesTable.keySet().toArray(new String[]{});
		}
		
		return new String[]{};
	}
	
	public String[] getSourceCopyfiles(String sourceFile) {
		if (!tablesLoaded) {
			loadTables();
		}
		if (CobolCore.debugMode) {
			debug("getSourceCopyfiles(String sourceFile): sourceToCopyfilesTable="+sourceToCopyfilesTable+". tablesLoaded="+tablesLoaded+". sourceFile="+sourceFile);
		}
		String[]scf = null;
		if (sourceToCopyfilesTable == null) {
			scf = null;
		}  else {
			scf = sourceToCopyfilesTable.get(sourceFile);
		}
		if (CobolCore.debugMode) {
			debug("getSourceCopyfiles(String sourceFile): sourceFile="+sourceFile+". SourceCopyfiles scf="+CobolCore.arrayToString(scf)+". tablesLoaded="+tablesLoaded);
		}
		return scf;
	}
	
	/*
	 * addSourceCopyfile keeps track of the copyfiles used by the given source
	 */
	
	public void addSourceCopyfile(String sourceFile, String copyfile) {
		if (CobolCore.debugMode) {
			debug("addSourceCopyfile(String sourceFile, String copyfile): copyfile="+copyfile+". sourceFile="+sourceFile+".");
		}
		if (!tablesLoaded) {
			loadTables();
		}
		String[] copyfiles = sourceToCopyfilesTable.get(sourceFile);
		copyfiles = append(copyfiles, copyfile);
		setSourceCopyfiles(sourceFile, copyfiles);
	}
	
	public void addSourceCopyfile(IResource sourceFile, String copyfile) {
		addSourceCopyfile(getResourceString(sourceFile), copyfile);
	}
	
	public void addSourceCopyfile(IResource sourceFile, IResource copyfileResource) {
		addSourceCopyfile(getResourceString(sourceFile), getResourceString(copyfileResource));
	}
	
	/*
	 * setSourceCopyfiles records the names of the copyfiles that
	 * are used by the source file.
	 */
	
	public void setSourceCopyfiles(String sourceFile, String[] copyfiles) {
		if (CobolCore.debugMode) {
			debug("setSourceCopyfiles(String sourceFile, String[] copyfiles): sourceFile="+sourceFile+". copyfiles="+CobolCore.arrayToString(copyfiles));
		}
		if (!tablesLoaded) {
			loadTables();
		}
		if (copyfiles == null) {
			sourceToCopyfilesTable.remove(sourceFile);
		} else {
			sourceToCopyfilesTable.put(sourceFile, copyfiles);
		}
		changed = true;
	}
	
	public void setSourceCopyfiles(IResource sourceFile, String[] copyfiles) {
		setSourceCopyfiles(getResourceString(sourceFile), copyfiles);
	}
	
	/*
	 * Removes from this source resource records that it no longer 
	 * needs the specified copyfile resource.
	 * Should be called together with removeCopyfileSource to maintain
	 * consistency in the records.
	 */
	public boolean removeSourceCopyfile(String sourceFile, String copyfile) {
		if (CobolCore.debugMode) {
			debug("removeSourceCopyfile(String sourceFile, String copyfile): sourceFile="+sourceFile+". copyfiles="+copyfile);
		}
		if (copyfile == null) {
			return false;
		}
		String[] copyfiles = getSourceCopyfiles(sourceFile);
		if (copyfiles == null) {
			return false;
		}
		int size = copyfiles.length;
		if (size == 0) {
			return false;
		}
		// Try to find the index of the copyfile in the list of copyfiles
		int i=0;
		while (i<size && !copyfile.equals( copyfiles[i])) {
			i++;
		}
		if (i == size) {
			// not found.
			return false;
		}
		// copyfile was in list
		if (size == 1) {
			// no more copyfiles for this source. Remove it totally.
			setSourceCopyfiles(sourceFile, (String[])null);
			return true;	
		} else {
			String[] listWithoutCopyfile = new String[size-1];
			if (i>0) {
				// Copy the earlier items up to 'i', before 'i'.
				System.arraycopy(copyfiles, 0, listWithoutCopyfile, 0, i);
			}
			// Copy the items after 'i'.
			if (i<(size-1)) {
				System.arraycopy(copyfiles, i+1, listWithoutCopyfile, i, size-i-1);
			}
			setSourceCopyfiles(sourceFile, listWithoutCopyfile);
			return true;
		}
	}
	public boolean removeSourceCopyfile(IResource sourceFile, String copyfile) {
		return removeSourceCopyfile(getResourceString(sourceFile), copyfile);
	}
	public boolean removeSourceCopyfile(IResource sourceFile, IResource copyfile) {
		return removeSourceCopyfile(getResourceString(sourceFile), getResourceString(copyfile));
	}
	
	/*
	 * Returns the Java target file paths of a COBOL program
	 */
	public String[] getSourceTargets(IResource sourceFile) {
		return getSourceTargets(getResourceString(sourceFile));
	}
	
	public String[] getSourceTargets(String sourceFile) {
		if (!tablesLoaded) {
			loadTables();
		}
		String[] targets = sourceToJavafilesTable.get(sourceFile);
		if (CobolCore.debugMode) {
			debug("getSourceTargets(String sourceFile): sourceFile="+sourceFile+". sjf="+CobolCore.arrayToString(targets));
		}
		return targets;
	}
	
	/*
	 * addSourceTarget saves the name of a Java file that is 
	 * generated from a Cobol source file.
	 */
	public void addSourceTarget(String sourceFile, String target) {
		if (!tablesLoaded) {
			loadTables();
		}
		String[]newTargets = sourceToJavafilesTable.get(sourceFile);
		newTargets = append(newTargets, target);
		setSourceTargets(sourceFile, newTargets);
	}
	
	public void addSourceTarget(IResource sourceFile, String target) {
		addSourceTarget(getResourceString(sourceFile), target);
	}
	
	/*
	 * setSourceTargets records the names of the Java files that were
	 * generated from a Cobol source file.
	 */
	public void setSourceTargets(String cobolSourceFile, String[] targetNames) {
		if (!tablesLoaded) {
			loadTables();
		}
		if (targetNames == null) {
			sourceToJavafilesTable.remove(cobolSourceFile);
		} else {
			sourceToJavafilesTable.put(cobolSourceFile, targetNames);
		}
		changed = true;
	}
	
	public void setSourceTargets(IResource cobolSourceFile, String[] targetNames) {
		setSourceTargets(getResourceString(cobolSourceFile), targetNames);
	}
	
	/*
	 * Removes all copyfile and target records for the given source file.
	 */
	public void removeFromTables(IResource cobolSource){
		String[]copyfiles = getSourceCopyfiles(cobolSource);
		if (copyfiles != null) {
			for (String copyfile: copyfiles) {
				removeCopyfileSource(copyfile, cobolSource);
			}
		}
		sourceToCopyfilesTable.remove(getResourceString(cobolSource));
		sourceToJavafilesTable.remove(getResourceString(cobolSource));
		changed=true;
	}
	
	public IResource getCobolFileResource(IResource javaFileResource) {
		return getCobolFileResource(this.getResourceString(javaFileResource));
	}
	
	public IResource getCobolFileResource(String javaFileString) {
		if (!tablesLoaded) {
			loadTables();
		}
		for (Enumeration<String> sourceFiles = sourceToJavafilesTable.keys(); sourceFiles.hasMoreElements(); ) {
			String sourceFilePath = sourceFiles.nextElement();
			String[] targets = getSourceTargets(sourceFilePath);
			if (targets == null) {
				continue;
			}
			for (String target: targets ) {
				if (target.equals(javaFileString)) {
					return getResource(sourceFilePath);
				}
			}
		}
		return null;
	}
}
