package com.welbenex.ecd.internal.compiler;

import com.welbenex.ecd.core.CobolCore;

/**
 * 
 * The actual implementation of the problem.
 * 
 *  
 *
 */
public class DefaultProblem implements IProblem {
	
   private final static String PGM = "DefaultProblem";

   //The file that is "assigned" to this problem
   private String filename;
   //The actual problem details
   private int id;
   private int startPosition;
   private int endPosition;
   private int line;
   private int severity;
   private String message;

   //===============================================================================================
    /**
     * Creates a problem with all of its details.
     * 
     * @see com.welbenex.ecd.internal.compiler.IProblem
     */
   public DefaultProblem(String filename,
                         int id,
                         String message,
                         int severity,
                         int startPosition,
                         int endPosition,
                         int line) {
      this.filename = filename;
      this.message = message;
      this.id = id;
      this.severity = severity;
      this.startPosition = startPosition;
      this.endPosition = endPosition;
      this.line = line;
      if (CobolCore.debugMode) {
         CobolCore
               .debug("DefaultProblem() constructor: " + toString());
      }
   }

   //-------------------------------------------------------------
   //

   /**
    * ID accessor
    *
    * @return The problem ID.
    *
    * @see com.welbenex.ecd.internal.compiler.IProblem
    */
   public int getID() {
      return id;
   }

   //-------------------------------------------------------------
   //
   /**
    *  problem message accessor
    *  
   * @see com.welbenex.ecd.internal.compiler.DefaultProblemFactory
   *
   * SIDE-EFFECTS:
   * None.
   */
   public String getMessage() {
      if (CobolCore.debugMode) {
         CobolCore.debug(PGM + ".getMessage(): "
            + "message=" + message + ". ");
      }
      return message;
   }

   //-------------------------------------------------------------
   //
   /**
	 * This should be the filename, exactly as returned by native
	*
	* @return What file (Really, location) we run into the problem with.
	*
	*/
   public String getOriginatingFilename() {
      return filename;
   }

   //-------------------------------------------------------------
   //
   /**
	*  What severity?
	*
	* @return An int that denotes the severity
	*
	* SIDE-EFFECTS:
	* None
	*
	*/
   public int getSeverity() {
      return severity;
   }

   //-------------------------------------------------------------
   //
   /**
    *  Start position of the problem
    * 
    * @return Column number, etc.
    * 
    * SIDE-EFFECTS:
    *  None
    *
    */
   public int getSourceStart() {
      return startPosition;
   }

   //-------------------------------------------------------------
   //
   /**
	* End position of the problem
	*
	* @return Column related - perhaps
	*
	* SIDE-EFFECTS: 
	*   None
	*
	*/
   public int getSourceEnd() {
      return endPosition;
   }

   //-------------------------------------------------------------
   //
   /**
    *  Obtain the line number of the error in the COBOL source
    *
    * @return The line number (could be zero)
    *
    */
   public int getSourceLineNumber() {
      if (CobolCore.debugMode) {
         CobolCore.debug(PGM + ".getSourceLineNumber(): line=" + line);
      }
      return line;
   }

   //-------------------------------------------------------------
   //
   /**
    * Checks for severity >= 3. Considered the worst case
    *
    * @return True if severity warrants - see summary.
    *
    */
   public boolean isSevereError() {
      return (severity >= SEVERITY_SEVERE_ERROR);
   }

   //-------------------------------------------------------------
   //
   /**
    *  Checks for severity >= 2. Considered the second worst case.
    *
    * @return True if severity warrants - see summary.
    *
    */
   public boolean isError() {
      return (severity >= SEVERITY_ERROR);
   }

   //-------------------------------------------------------------
   //
   /**
    *  Checks for severity <= 1. The less severe among the real issues
    *
    * @return True or false based on condition above.
    *
    */
   public boolean isWarning() {
      return (severity <= SEVERITY_WARNING);
   }

   //-------------------------------------------------------------
   //
   /**
    * Set the line number
    *
    * @param  line The line number in the COBOL file, possibly zero.
    *
    * SIDE-EFFECTS: Setter method for the line number, of course;
    *
    */
   public void setSourceLineNumber(int line) {
      this.line = line;
   }

   //-------------------------------------------------------------
   //
   /**
    *  Internal setter for start position.
    *
    * @param startPosition The start position
    *
    * SIDE-EFFECTS:
    *   Sets my value.
    *
    */
   public void setSourceStart(int startPosition) {
      this.startPosition = startPosition;
   }

   //-------------------------------------------------------------
   //
   /**
	*  Internal setter for end position.
	*
	* @param  endPosition The end position
	*
	*/
   public void setSourceEnd(int endPosition) {
      this.endPosition = endPosition;
   }

   //-------------------------------------------------------------
   //
   /**
	*  My internal toString() method.
	*
	* @return The complete string value of this item.
	*
	* SIDE-EFFECTS:
	*   None
	*
	*/
   public String toString() {
      String s = "";
      String newLine = null;
      try {
         newLine = System.getProperty("line.separator");
      } catch (Exception ex) {
         //take default
         newLine = "\n";
      }

      s = s + "DefaultProblem [" + this.hashCode() + "]:" + newLine;
      s = s + "   Filename = '" + filename + "'" + newLine;
      s = s +
         "   Pos = (" +
         startPosition +
         ", " +
         endPosition +
         "), Line = " +
         line +
         newLine;
      s = s + "   ID = " + id + newLine;
      s = s + "   Severity = " + severity + newLine;
      s = s + "   Message = '" + message + "'" + newLine;
      return s;
   }
}
