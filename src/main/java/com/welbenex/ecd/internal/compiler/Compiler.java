package com.welbenex.ecd.internal.compiler;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CobolProjectInfo;
import com.welbenex.ecd.core.CompilerOptions;
import com.welbenex.ecd.core.ExecutionOptions;
import com.welbenex.ecd.core.ResourceOptions;
import com.welbenex.ecd.internal.core.CobolModelManager;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

/**
 * 
 * Holds all the stuff we need to construct our internal compile process.
 *  
 *
 */
public class Compiler {

   private final static String PGM = "Compiler";
   private static final String MAX_ERROR_SEARCH_STRING = "-err:max ";
   private static final DefaultProblemFactory problemFactory =
                  new DefaultProblemFactory();
   private long startTime;
   private long endTime;

   //The current project we are building
   private IProject myProject;

   //The destination path from the source file
   private IPath destPath;

   //The absolute destination path from the project
   private IPath fullDestPath;

   private long totalNumberOfProblems = 0;

   //How many total errors to report before we drop the error report count
   private long maxErrors = -1;


   //===============================================================================================
   //-----------------------
   // Constructor
   //--------------------------------------------------------------------------------------
   /**
    * 
    * Currently, the constructor needs to throw a "CoreException".
    * 
    * @param  myProject When we initialize, we just need to know what project
    * we are dealing with.
    * 
    */
   public Compiler(IProject myProject) throws CoreException {
      if (CobolCore.debugMode) {
         CobolCore.debug("Compiler.Compiler(IProject) constructor: ");
      }
      this.myProject = myProject;

      //Initialize the class
      totalNumberOfProblems = 0;
      maxErrors = -1;
      //Go ahead and build the destination path

      IWorkspaceRoot root = null;
      IResource tgtResource = null;
      String destDir;
      try {

         destDir = CobolCore.getBuildIntermediateFolder(myProject);
         destPath = new Path(destDir);
         root = myProject.getWorkspace().getRoot();
         tgtResource = root.findMember(destPath);
         if (tgtResource == null) {
            //There is a problem so let's just use the project as the default fullDestPath
            fullDestPath = myProject.getLocation();
         } else {
            fullDestPath = tgtResource.getLocation();
         }

      } catch (Exception e) {
         throw new CoreException(new Status(
            Status.ERROR,
            CobolCore.getPluginId(),
            1,
            "Problem initializing compiler, project=" + myProject + ", root="
               + root + ", resource=" + tgtResource + ", destPath=" + destPath
               + ", fullDestPath=" + fullDestPath, e));
      }

   }

   //===============================================================================================
   //------------------------------------------
   // Debug methods
   //---------------------------------------------------------------------------------------

   /**
    *  Debug statement
    * 
    * @param  msg  The debug message (trace) to display
    * 
    */
   private final static void debug(String msg) {
      if (CobolCore.debugMode) {
         CobolCore.debug(PGM + ": " + msg);
      }
   }

   //--------------------------------------------------------------------------------------
   //
   /**
    *  DestPath accessor
    *
    * @return IPath The destination path of the current project.
    *
    * SIDE-EFFECTS: None
    *
    */
   public IPath getDestPath() {
      return destPath;
   }

   //--------------------------------------------------------------------------------------
   //
   /**
    *  fullDestPath accessor
    *
    * @return IPath The full destination path of the current project.
    *
    * SIDE-EFFECTS: None
    *
    */
   public IPath getFullDestPath() {
      return fullDestPath;
   }

   //--------------------------------------------------------------------------------------
   //
   /**
    *  The problem factory accessor
    *
    * @return IProblemFactory
    *
    * SIDE-EFFECTS:
    *   Just returns the static problem factory.
    *
    */
   public IProblemFactory getProblemFactory() {
      return problemFactory;
   }

   //===============================================================================================
   //--------------------------------------------------------------------------------------
   //
   /**
    * Returns a space separated string of our compiler parameters.
    * 
    * Once the total number of problems reaches maxErrors, the error limit
    * passed to the compiler is lowered to 2.
    * 
    * @param sourceUnit the resource (source file) we are "doing" something with.
    * @return the string of options so we can pass this to the actual compiler ultimately.
    */
   private String getCompilerOptions(IResource sourceUnit) {

      if (CobolCore.debugMode) {
         CobolCore
               .debug("Compiler.getCompilerOptions(IResource sourceUnit): ");
      }
      //Get the parameter CompilerOptions.
      CompilerOptions compilerOptions = CompilerOptions.getDefault();
      //Store this to a String

      String returnValue =
                           compilerOptions.getParameters(
                              myProject,
                              sourceUnit);
      //Determine our maxErrors just once. Note that the value
      //is set in our class in the scenario we resort to truncation

      if (maxErrors < 0) {
         try {
            String maxErrorSearchString = returnValue;
            if (sourceUnit != myProject) {
               //we need get the max error count from the "project" resource 
               maxErrorSearchString =
                                    compilerOptions
                                          .getParameters(
                                             myProject,
                                             myProject);
            }

            //The value is in there - get it out of there!
            int indexValue = -1;
            if (maxErrorSearchString != null) {
               indexValue =
                            maxErrorSearchString
                                  .indexOf(MAX_ERROR_SEARCH_STRING);
            }

            if (indexValue < 0) {
               //It's not there - just default so it's max errors 20
               maxErrors = 20;
            } else {
               //Get it out of there
               String searchPart =
                                   maxErrorSearchString
                                         .substring(indexValue +
                                            MAX_ERROR_SEARCH_STRING
                                                  .length())
                                         .trim();
               int spaceLoc = searchPart.indexOf(' ');

               //We do NOT have an initial token
               if (spaceLoc < 0) {
                  maxErrors = Integer.parseInt(searchPart);
               } else {
                  maxErrors =
                              Integer
                                    .parseInt(searchPart.substring(
                                       0,
                                       spaceLoc));
               }

               //Make *sure* that this is at least 20 errors
               if (maxErrors < 20) {
                  maxErrors = 20;
               }
            }
         } catch (Exception ex) {
            //Oh well. Not the end of the world
            CobolCore.log(ex);
            maxErrors = -1;
         }

      } else {
         //First element is already set. Now for going beyond reset
         if (totalNumberOfProblems < maxErrors) {
            //Nothing to do since < maxErrors
         } else {
            //Lower the error limit passed to the compiler
            try {
               //The value is in there - get it out of there!
               int indexValue = -1;
               if (returnValue != null) {
                  indexValue = returnValue.indexOf(MAX_ERROR_SEARCH_STRING);
               }

               if (indexValue < 0) {
                  //It's not there - just default so it's max errors 2
                  returnValue = "-err:max 2 " + returnValue;
               } else {
                  //Replace the existing value
                  String beforeMaxError = "";
                  String afterMaxError = "";
                  //Is there stuff before this
                  if (indexValue > 0) {
                     beforeMaxError = returnValue.substring(0, indexValue);
                  }
                  //Get after this
                  String searchPart =
                                      returnValue
                                            .substring(
                                               indexValue +
                                                     MAX_ERROR_SEARCH_STRING
                                                           .length())
                                            .trim();
                  int spaceLoc = searchPart.indexOf(' ');

                  //We do NOT have an initial string
                  if (spaceLoc < 0) {
                     afterMaxError = "-err:max 2";
                  } else {
                     //Only interested in what comes after the digits
                     afterMaxError =
                                     MAX_ERROR_SEARCH_STRING +
                                        '2' +
                                        searchPart.substring(spaceLoc);
                  }

                  returnValue = beforeMaxError + afterMaxError;
               }
            } catch (Exception ex) {
               CobolCore.log(ex);
            }
         }
      }
      return returnValue;
   }

   /**
    * A getter method which returns the start time of the Compiler
    * 
    * 
    * @return started the start time of the compiler
    */

   public long getStartTime() {
      return startTime;
   }

   /**
     * A getter method which returns the end time of the Compiler
     * 
     * @return ended the end time of the compiler
     */
   public long getEndTime() {
      return endTime;
   }

   /**
    * In the most basic of sense, performs a compilation on the source unit specified and returns a 
    * CompilationResult object
    * 
    * @param sourceUnit the given cobol source file
    * @return CompilationResult 
    */

   public CompilationResult compile(IResource sourceUnit) {

      startTime = System.currentTimeMillis();

      //Default this to one of one!
      CompilationResult result = compile(sourceUnit, 1, 1);

      if (result != null) {
         totalNumberOfProblems += result.getProblemCount();
      }
      endTime = System.currentTimeMillis();

      return result;

   }

   /**
    * Overloaded method that calls compile(IResource[] sourceUnits, boolean terminateOnFailure)
    * with terminateOnFailure set to false.
    * 
    * @param sourceUnits
    * @return CompilationResult[] due to compiling multiple cobol source files 
    */
   public CompilationResult[] compile(IResource[] sourceUnits) {

      return compile(sourceUnits, false);
   }

   /**
    *  compile(IResource[] sourceUnits, boolean terminateOnFailure) 
    *  
    *  A compile method put in place to handle the requirement to compile multiple 
    *  Cobol source files. The boolean terminateOnFailure designates whether the 
    *  compile should stop after compiling a file with errors detected.
    *  Returns a CompilationResult[] due to compiling multiple cobol source files
    * @param sourceUnits an array of the source files to compile
    * @param terminateOnFailure boolean stating to failure due to errors on a compile
    * @return CompilationResult[]
    */

   public CompilationResult[] compile(IResource[] sourceUnits,
                                      boolean terminateOnFailure) {

      startTime = System.currentTimeMillis();

      if (sourceUnits == null) {

         endTime = startTime;
         return null;
      } else {

         CompilationResult[] results =
                                     new CompilationResult[sourceUnits.length];

         //Loop through each of our source units
         for (int i = 0; i < sourceUnits.length; i++) {

            //Obtain the compilation results by compiling each source individually
            CompilationResult result =
                                       compile(
                                          sourceUnits[i],
                                          i,
                                          sourceUnits.length);

            //Keep a total of the problem count to cutoff at warranted limits
            if (result != null) {
               totalNumberOfProblems += result.getProblemCount();
            }

            //Collect all of the results
            results[i] = result;

            //Based on the setting and the result (fail or not), decide to continue
            if (terminateOnFailure && (result == null || result.hasErrors())) {
               CompilationResult[] truncatedResult =
                                                   new CompilationResult[i + 1];
               System.arraycopy(
                  results,
                  0,
                  truncatedResult,
                  0,
                  truncatedResult.length);
               results = truncatedResult;
               break;
            }
         }

         endTime = System.currentTimeMillis();

         return results;
      }

   }

   //--------------------------------------------------------------------------------------
   //

   /**
    *   The native compile call itself.
    *  
    *
    * @param  cobolFile The absolute path (location) to the cobol file we want
    * to compile.
    * @param  pOptions " " separated options String.
    * @return String[][] array of arrays: [0] file dependencies [1] problem
    * strings [2] generated java files [3] main program, or null if the
    * path was null or the compiler failed
    * 
    * @see com.welbenex.ecd.internal.compiler.CompilerNative
    */
   private String[][] nativeCompile(IPath cobolFile,
                                    String pOptions) {

      //local copy of the options
      String options = pOptions;
      //Debug message
      if (CobolCore.debugMode) {
         debug("Compiler.nativeCompile(): Compiling '" +
            cobolFile +
            "'. destPath=" +
            fullDestPath +
            ". options=" +
            options +
            ".");
      }

      //COBOL setup utility needs platform format
      String completePath = cobolFile.toOSString();
      //Debug statement
      if (CobolCore.debugMode) {
         debug("nativeCompile(): completePath=" + completePath);
      }
      if (completePath == null) {
         if (CobolCore.debugMode) {
            debug("Compiler.nativeCompile(): COBOL file has null OS path! We have a problem! BAD BAD BAD BAD BAD ");
         }
         return null;
      }
      //Deal with spaces
      if ((completePath == null) ||
         (completePath.length() <= 0) ||
         ((completePath != null) &&
            (completePath.length() > 0) &&
            (completePath.charAt(0) == '"')) ||
         (completePath.indexOf(' ') < 0)) {
         //we leave as is
      } else {
         //Reformat with double quotes
         completePath = "\"" + completePath + "\"";
      }
      //fix it up
      if (options == null)
         options = "";

      //check path for spaces
      String outDir = fullDestPath.toOSString();
      if ((outDir != null) &&
         (outDir.indexOf(' ') >= 0)) {
         //Reformat with double quotes
         outDir = "\"" + outDir + "\"";
      }
      //Concatenate the output directory to the options
      options = (options.trim() + " -out:dir " + outDir);
      if (CobolCore.debugMode) {
         debug("nativeCompile(): options=" + options);
      }

      //Native call to the COBOL compiler
      String[][] result =
                        CompilerNative.compile(
                           completePath,
                           options,
                           ResourceOptions.getEclipseEnv(myProject));

      //Positional meaning of the string[][]
      //null if the compile failed
      if (result == null) {
         //Debug statement
         if (CobolCore.debugMode) {
            debug("Compiler.nativeCompile(): COBOL Compiler returned null result! We have a problem! BAD BAD BAD BAD BAD. cobolFile=" +
               cobolFile +
               ". ");
         }
         //Log it
         CobolCore.log("COBOL Compiler returned NULL. cobol=" + cobolFile);

         return null;
      } else {
         return result;
      }
   }

   //--------------------------------------------------------------------------------------
   //
   /**
    *  Clears any source references to the compiler. This will
    *  happen prior to re-compiling, after all...
    *
    * @param  sourceUnit the location of the cobol file....
    *
    * SIDE-EFFECTS:
    *   Functionally, just removes all tables entries for the resource
    *   specified and a clean compile occurs.
    *
    */
   private void removeSourceEntryFromTables(IResource sourceUnit) {
      //good time to remove markers
      if (sourceUnit == null) {

         return;
      }
      CompilationResult.deleteMarkers(sourceUnit);

      CobolProjectInfo pInfo = CobolCore.getProjectInfo(myProject);

      if (pInfo == null) {
         return;
      }

      //Determine the previous output for the source then remove our supported
      //table information...
      String[] prevFiles = pInfo.getSourceTargets(sourceUnit);
      if (prevFiles != null) {
         CobolModelManager.removeJavaIntermediateSource(
            sourceUnit,
            prevFiles);
      }
      pInfo.removeFromTables(sourceUnit);
   } // removeSourceEntryFromTables

   //--------------------------------------------------------------------------------------
   //
   /**
    *  When a source file is "added" via compile, it adds the element to
    *  the appropriate tables.
    *
    * @param  sourceUnit The source (location) even as to what we are adding
    * @param  fileDependencies The resultant dependencies of the compile
    * @param  javaFiles List of Java files generated
    *
    * SIDE-EFFECTS:
    *    Just adds the files to our sourceEntry, copyfileSource, and
    *    project tables. Not a real biggie.
    *
    */
   private void addSourceEntryToTables(IResource sourceUnit,
                                       String[] fileDependencies,
                                       String[] javaFiles) {

      CobolProjectInfo pInfo = CobolCore.getProjectInfo(myProject);

      if (pInfo == null) {
         return;
      }

      pInfo.setSourceCopyfiles(
         sourceUnit,
         fileDependencies);
      pInfo.setSourceTargets(sourceUnit, javaFiles);

      if (fileDependencies != null) {
         String dependency = null;
         for (int i = 0; i < fileDependencies.length; i++) {
            dependency = fileDependencies[i];
            pInfo.addCopyfileSource(
               dependency,
               sourceUnit);
         }
      }
   }

   //--------------------------------------------------------------------------------------
   //
   /**
    *  Sets the default main program for the source unit that we just compiled.
    * 
    * @param sourceUnit The cobol file to compile
    * @param mainProgram Which entry in the cobol file to treat as main
    *
    * SIDE-EFFECTS:
    * This has no return and just sets the appropriate property. In the scenario
    * we run across a CoreException, we just log it.
    *  
    *
    */
   private void setMainProgramExecutable(IResource sourceUnit,
                                         String mainProgram) {
      try {
         // Native compile returns first main entry. This
         // guy populates.
         ExecutionOptions eo = ExecutionOptions.getDefault();
         ExecutionOptions.setPersistentProperty(
            sourceUnit,
            (eo.getResourceOptionType() + "." + ExecutionOptions.MAIN_PROGRAM),
            mainProgram);

      } catch (CoreException ce) {

         CobolCore.log(ce);
      }
   }

   //--------------------------------------------------------------------------------------
   //
   /**
    * Convert the names of any specified dependencies if their "name" happens to be
    * the physical name of the file instead of the link name.
    * 
    * @param dependencies
    * @return dependencies in a normalized form
    *
    * SIDE-EFFECTS:
    * Affects my input String[]
    */
   private String[] convertNames(String[] dependencies) {

      if (dependencies == null)
         return null;

      int size = dependencies.length;

      for (int i = 0; i < size; i++) {
         try {
            if (CobolCore.debugMode) {
               debug("convertNames(): dependencies[" + i + "]=" + dependencies[i]);
            }

            File file = new File(dependencies[i]);
            if (file.exists()) {
               dependencies[i] = file.getCanonicalPath();
               if (CobolCore.debugMode) {
                  debug("convertNames(): new dependencies[" + i + "]=" + dependencies[i]);
               }
            }
         } catch (Exception ex) {
            //Keep the original name
         }
      }

      return dependencies;
   }

   //--------------------------------------------------------------------------------------
   //
   /**
    *  Method that is used to perform the compile itself
    *
    * @param  sourceUnit  The path in which the COBOL file for compiling is
    * located
    * @param unitNumber  The number in the current compile sequence.
    * For example, if compiling 7 files, this parameter would range from 0-6
    * @param  maxUnits  The total number of files to be compiled in this compiler
    * session. For example, if compiling 7 files, this would be "7". If
    * compiling only a single file, it would be "1".
    * @return CompilationResult The result of the compile phase. Will be
    * null if the native compile failed.
    * 
    */
   private CompilationResult compile(IResource sourceUnit,
                                     int unitNumber,
                                     int maxUnits) {
      if (CobolCore.debugMode) {
         debug("compile(IResource sourceUnit, int unitNumber, int maxUnits): sourceUnit=" +
            sourceUnit +
            ". unitNumber=" +
            unitNumber +
            ". maxUnits= " +
            maxUnits +
            ". ");
      }

      //We'll return this
      CompilationResult result =
                               new CompilationResult(
                                  sourceUnit,
                                  unitNumber,
                                  maxUnits);

      //Added for changes to outDir...
      String options = getCompilerOptions(sourceUnit);

      // if a directory is specified for -out:ecoboldir, do not change it...
      String verifyEcoboldir = options.toLowerCase();

      if (verifyEcoboldir.indexOf("-out:ecoboldir") == -1) {

         IResource outResource = CobolCore.getFolderResource(
            myProject,
            CobolCore.getResourcesFolder(myProject));

         if (outResource != null) {
            // this is the full path of the owning directory.
            String outDir1 = outResource.getLocation().toOSString();
            if ((outDir1 == null) ||
               (outDir1.length() <= 0) ||
               ((outDir1 != null) &&
                  (outDir1.length() > 0) &&
                  (outDir1.charAt(0) == '"')) ||
               (outDir1.indexOf(' ') < 0)) {
               //we leave as is
            } else {
               //Reformat with double quotes
               outDir1 = "\"" + outDir1 + "\"";
            }
            options = options.concat(" -out:ecoboldir " + outDir1);

            options.concat(outDir1);

         }
      }

      //
      //By definition, we clean up this source before we re-compile.
      removeSourceEntryFromTables(sourceUnit);

      //This is the entry to the call to the native...get serious return stuff....
      String[][] resultStrings =
                               nativeCompile(
                                  sourceUnit.getLocation(),
                                  options);

      if (resultStrings == null) {
         //This is really bad
         if (CobolCore.debugMode) {
            debug("compile(IResource sourceUnit, int unitNumber, int maxUnits): result==null. NativeCompile failed. sourceUnit.getName()=" +
               sourceUnit.getName() +
               ". ");
         }

         // handle the failure
         CobolCore.log("COBOL Compiler failed! " + sourceUnit.getName());

         //Just return a null for the result
         return null;

      }
      // we attempt to normalize the value of the fileDependencies to where they
      // actually reside per the file system. This means collapsing any "." or "..".
      // It is important for the copyfileSource mapping to be correct, especially
      // if the physical resource name is known by something different.
      String[] fileDependencies = convertNames(resultStrings[0]);

      String[] problemStrings = resultStrings[1];
      String[] javaFiles = resultStrings[2];
      String[] mainProgramArray = resultStrings[3];

      if (CobolCore.debugMode) {
         debug("compile(IResource sourceUnit, int unitNumber, int maxUnits): fileDependencies=" +
            CobolCore.arrayToString(fileDependencies) +
            ". ");
         debug("compile(IResource sourceUnit, int unitNumber, int maxUnits): problemStrings=" +
            CobolCore.arrayToString(problemStrings) +
            ". ");
         debug("compile(IResource sourceUnit, int unitNumber, int maxUnits): javaFiles=" +
            CobolCore.arrayToString(javaFiles) +
            ". ");
         debug("compile(IResource sourceUnit, int unitNumber, int maxUnits): mainProgramArray=" +
            CobolCore.arrayToString(mainProgramArray) +
            ". ");
      }

      //The array SHOULD have only one element, but support multiple anyway...
      String mainProgram = null;
      if ((mainProgramArray != null) && (mainProgramArray.length > 0)) {
         //use the first element as our "main"
         mainProgram = mainProgramArray[0];
      }

      //
      //  Place this information in the tables for project/sourceUnit tables
      //  needed for build, etc.

      addSourceEntryToTables(
         sourceUnit,
         fileDependencies,
         javaFiles);
      setMainProgramExecutable(
         sourceUnit,
         mainProgram);

      //This is a CompilationResult object of file dependencies
      if (fileDependencies != null) {
         result.setFileDependencies(fileDependencies);
      }

      //Set up our problems for return through the result object...
      IProblem[] problems =
                          problemFactory
                                .createProblemArray(problemStrings);

      if (problems != null) {
         result.record(problems);
      }
      // If no java files, then we are done
      if (javaFiles == null) {
         return result;
      } else {
         if (javaFiles.length == 0) {
            // No sources to return. go on...
            return result;
         } else {
            //Keep a running list of the java file generated thru the compile process. This is so we can
            //load them into the model as necessary
            result.record(javaFiles);
            int numberOfJavaFiles = javaFiles.length;

            //
            //Obtain the root for this whole shebang
            IWorkspaceRoot root =
                                myProject.getWorkspace().getRoot();

            //need to ensure that we refresh our file resources to make sure the system knows about this file
            for (int i = 0; i < numberOfJavaFiles; i++) {

               String javaFileString = javaFiles[i];
               try {
                  //Find it if we can
                  IFile file =
                               root.getFileForLocation(
                                  new Path(
                                     javaFileString));

                  if (file != null) {
                     //Refresh just this file
                     file.refreshLocal(IResource.DEPTH_ZERO, null);
                  }
               } catch (CoreException ex) {
                  CobolCore.log(ex);
               }
               try {
                  //Find it if we can
                  IFile file =
                               root.getFileForLocation(
                                  new Path(
                                     javaFileString + ".smap"));

                  if (file != null) {
                     //Refresh just this file
                     file.refreshLocal(IResource.DEPTH_ZERO, null);
                  }
               } catch (CoreException ex) {
               }
            }

         }
      }

      return result;
   }

}
