package com.welbenex.ecd.internal.compiler;

import com.welbenex.ecd.core.CobolCore;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.Vector;

/**
 * 
 * This is what eventually hooks up to the native compile library.
 * 
 *  
 *
 */

public class CompilerNative {
    
   private static final String PGM ="CompilerNative";
   //The name of our native library...
   private static final String COMPILER_NATIVE_LIBRARY = "CompilerNative";

   //Positions in the array returned by compile()
   public final static int ARRAY_SIZE = 4;
   public final static int INDEX_DEPENDENCY = 0;
   public final static int INDEX_ERROR = 1;
   public final static int INDEX_OUTPUT = 2;
   public final static int INDEX_MAIN = 3;

   private static boolean validLibrary = false;
  
   /**
   * We obtain our native library here. If it cannot be loaded, the failure is
   * ignored and isValidLibrary() reports false.
   */
      
   static {
       loadLibrary(COMPILER_NATIVE_LIBRARY);
   } //End of static{}
   
   //--------------------------------------------------------------------------------------
   //
   /**
	*  Local private debug method
   *
   * @param  msg Message to display
   *
   * SIDE-EFFECTS:
   *  Does nothing if not CobolCore.debugMode; otherwise, displays to the trace
   *
   */
    private final static void debug(String msg)
    {
    	if (CobolCore.debugMode) CobolCore.debug(PGM +"." + msg);
    }
   
   //--------------------------------------------------------------------------------------
   //
   /**
   * Loads the named native library.
   * SIDE-EFFECTS:
   *   private value: validLibrary set true/false 
   *
   */
   private static void loadLibrary(String libName) {
       try {
           System.loadLibrary(libName);
           validLibrary = true;
       } catch (Throwable ule) {
           //Library not available; validLibrary stays false
       }
   }
   
   //--------------------------------------------------------------------------------------
 	//
	/**
	*  Is my library correct?
	*
	* @return Returns true if the library we are attempting to access does exist. False
    * otherwise
	*
	* SIDE-EFFECTS:
	*   None
	*
	*/
   public static boolean isValidLibrary() {
       return validLibrary;
   }

   //--------------------------------------------------------------------------------------
	//
	/**
 * Runs the external COBOL compiler and collects its results.
 * 
 * @param cobolFile Physical path of the COBOL file we are intending to compile, as String
 * @param pOptions The options that we pass into compile to control the compile itself
 * @param environment The environment for the compiler process
 * @return The resulting compile, or null on failure
 */

   public static String[][] compile(String cobolFile, String pOptions, String[] environment) {

      if (CobolCore.debugMode) 
    	  debug("compile(String cobolFile,String options): cobolFile=" + cobolFile +
            ". options=" + pOptions + ".");
   	  
      //Lines read back from the compiler's result file
      List result = new Vector();
      if (cobolFile == null) return null;

      //need to handle null options
      String options = pOptions;
      if (options == null) options = "";

      //this is how the whole thing works...
      String ecobolCommand = CobolCore.getPlugin().getElasticCobolCommand();
      if (ecobolCommand != null &&
    		  ecobolCommand.length() > 0 &&
          ecobolCommand.charAt(0) != '"' &&
          ecobolCommand.indexOf(' ') >= 0)
      {
         //Reformat with double quotes
         ecobolCommand = "\"" + ecobolCommand + "\"";
      }

      if (CobolCore.debugMode) 
    	  debug("compile(): ecobolCommand=" + ecobolCommand +
           ". cobolFile=" + cobolFile + ". options=" + options + ". ");

      //*************************** This runs the external compiler ***************************
      int resultCode = execEcobol(cobolFile,options,result, ecobolCommand,environment);

      if (CobolCore.debugMode) 
    	  debug( "compile(): After compileNative(): resultCode=" + resultCode + ".");

      // on a non-zero result something is wrong and we cannot do any further processing.
      if (resultCode != 0) {
         if (CobolCore.debugMode) 
        	 debug( "compile(): resultCode should be ZERO. WE HAVE A PROBLEM. BAD. BAD. BAD. BAD. ");
         //Garbage here, returning null
         return null;
      }

      int resultSize = result.size();
      Object value = null;
      String resultString = null;
      if (CobolCore.debugMode) {
         debug( "compile(): Size of (Vector) result=" + resultSize + ". result contains: ");
         Iterator it = result.iterator();
         while (it.hasNext()) {
            value = it.next();
            debug(  "compile():   " + value);
         }
         debug( "compile(): ---------- END OF result ---------");
      }

      //Take the return and put it in our ordinal positional array.
      String[][] primaryResultStrings = new String[ARRAY_SIZE][];

      value = null;
      Vector fileDependencies = new Vector();
      Vector problemStrings = new Vector();
      Vector javaFiles = new Vector();
      String mainEntry = null;
 
//    The source cobolFile string without quotes, so that it can be excluded from the dependencies
// 
      String cobolName = cobolFile;
      try {
    	  if (cobolName.charAt(0) == '"') {
    	  cobolName = cobolName.substring(1,(cobolName.length()-1));
    	  }
      }
      catch ( Exception e)
      {
    	  //do nothing
      }

      for (int i = 0; i < resultSize; i++) {
         resultString = null; // we no longer retain previous...
      	 value = result.get(i);
         if (value instanceof String) {
            resultString = (String) value;
         } else if (value instanceof byte[]) {
            resultString = new String((byte[]) value);
         } else if (value instanceof char[]) {
            resultString = new String((char[]) value);
         } else {
            resultString = value.toString();
         }
         if ((resultString != null) && (resultString.length() > 1)) {
            char ctlChar = resultString.charAt(0);
            String element = resultString.substring(1);
            switch (ctlChar) {
               case '*' :
                  mainEntry = element;
                  break;
               case '!' :
                  problemStrings.addElement(element);
                  break;
               case '<' :
                  // collect WITHOUT dups, skipping the source itself and .ddscpy files
                  if (!cobolName.equals(element) &&
                  !element.endsWith(".ddscpy") &&
            	  !element.endsWith(".DDSCPY") &&
            	  !fileDependencies.contains(element))
                  fileDependencies.addElement(element);
               break;
              
               case '>' :
                  if (element.endsWith(".java"))
                     javaFiles.addElement(element);
                  break;
               default :
                  break;
            }
         }
      }

      int size;
      // convert the data into the positional array
      // get our deps (<)
      size = fileDependencies.size();
      if (size > 0) {
         primaryResultStrings[INDEX_DEPENDENCY] = new String[size];
         fileDependencies.copyInto(primaryResultStrings[INDEX_DEPENDENCY]);
      } //end if
        // get our errors?
      size = problemStrings.size();
      if (size > 0) {
         primaryResultStrings[INDEX_ERROR] = new String[size];
         problemStrings.copyInto(primaryResultStrings[INDEX_ERROR]);
      } // end if
        // get our java stubs
      size = javaFiles.size();
      if (size > 0) {
         primaryResultStrings[INDEX_OUTPUT] = new String[size];
         javaFiles.copyInto(primaryResultStrings[INDEX_OUTPUT]);
      } // end if
        // the main entry may be null
      primaryResultStrings[INDEX_MAIN] = new String[] { mainEntry };

      if (CobolCore.debugMode) {
         debug( "compile(): return String[4][n] resultString:  ");
         for (int i = 0; i < primaryResultStrings.length; i++) {
            if (primaryResultStrings[i] == null)
               continue;
            for (int j = 0; j < primaryResultStrings[i].length; j++) {
               debug(  "    resultString[" +
                  i +
                  "][" +
                  j +
                  "]=" +
                  primaryResultStrings[i][j] +
                  ".");
            }
         }
      }

      return primaryResultStrings;
   }
   private static int execEcobol(String cobolFile, String options, List<String> result, String ecobolCommand, String[] environment)
   {
	   ensureExecutable(ecobolCommand);
	   String  resultPath = System.getProperty("java.io.tmpdir") + File.separator + 
	   "ecobol-compiler-results-" + UUID.randomUUID() + ".txt";
	   String  resultFile = resultPath;
	   if (resultFile.charAt(0) != '"' && resultFile.indexOf(' ') >= 0)
		   resultFile = "\"" + resultFile + "\"";

	   String fullCmd = ecobolCommand + " -eclipse " + resultFile + " " + options + " " + cobolFile;
	   Runtime rt = Runtime.getRuntime();
	   int exitVal=0;

	   try {
		   if (CobolCore.debugMode) 
			   debug("CompilerNative.execEcobol(): fullCmd=" + fullCmd);
		   
		   Process proc = rt.exec(fullCmd, environment);

		   // any error message?
		   CompilerNative.StreamGobbler errorGobbler = new 
		   CompilerNative.StreamGobbler(proc.getErrorStream(), "ERROR");

		   // any output?
		   CompilerNative.StreamGobbler outputGobbler = new 
		   CompilerNative.StreamGobbler(proc.getInputStream(), "OUTPUT");

		   // do the gobbles
		   errorGobbler.start();
		   outputGobbler.start();

		   exitVal = proc.waitFor();

		   if (CobolCore.debugMode) 
		   debug("CompilerNative.execEcobol(): exitVal=" + exitVal + ". ");
		   
		   // read the unquoted path; quotes are only for the command line
		   java.io.File cmp = new File(resultPath);
		   Scanner sc = new Scanner(cmp);
		   while (sc.hasNextLine()) {
			   result.add(sc.nextLine());
		   }
		   sc.close();
		   if (!CobolCore.debugMode)
			   cmp.delete();
	   }
	   
	   catch (Throwable t)
	   {
		   t.printStackTrace();
		   exitVal = -1;
	   }
      return exitVal;    
   }

   private static void ensureExecutable(String path) {
      File execFile = new File(path);
      if (execFile.exists() && !execFile.canExecute()) {
         try {
            execFile.setExecutable(true);
         }
         catch (SecurityException e) {
         }
      }
   }

   private static class StreamGobbler extends Thread
   {
      InputStream is;
      String type;
           
      StreamGobbler(InputStream is, String type)
      {
          this.is = is;
          this.type = type;
      }
      
      public void run()
      {
          try
          {
              // the stream is closed without being read
              InputStreamReader isr = new InputStreamReader(is);
              BufferedReader br = new BufferedReader(isr);
              br.close();
          } catch (IOException ioe)
            {
              ioe.printStackTrace();  
            }
      }
 }
}
