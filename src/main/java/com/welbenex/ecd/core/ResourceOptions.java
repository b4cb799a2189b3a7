package com.welbenex.ecd.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public abstract class ResourceOptions
{
  /**
   * Prefix for the debug messages written by getParameter.
   */
  public static final String PGM = "ResourceOptions";

  // Property names.
  public static final String USE_GLOBAL_SETTING    = "use_global";
  /**
   * Qualifier suffix for the free-form extra parameters that copySettings copies and getParameters
   * appends after all option values.
   */
  public static final String ADDITIONAL_PARAMS     = "additional";

  /**
   * A type value may be "PREFIX BASE", split at its first space: isOptionOfPrefixType compares the
   * word before the space and isOptionOfType the part after it. getParameters splits
   * comma-separated values only for the REPEATABLE and LIMITED_REPEATABLE prefixes.
   */
  public static final String TYPE_PREFIX_LIMITED          = "LIMITED";
  public static final String TYPE_PREFIX_REPEATABLE       = "REPEATABLE";
  public static final String TYPE_PREFIX_LIMITED_REPEATABLE = "LIMITED_REPEATABLE";
  /**
   * Base type names. Within this class only TYPE_COMMAND changes behaviour:
   * initCategoriesAndOptions leaves options of that type out of the option lists, so no other
   * method here sees them.
   */
  public static final String TYPE_BOOLEAN     = "BOOLEAN";
  public static final String TYPE_INTEGER     = "INTEGER";
  public static final String TYPE_REAL        = "REAL";
  public static final String TYPE_TEXT        = "TEXT";
  public static final String TYPE_FILENAME    = "FILENAME";
  public static final String TYPE_DIRECTORY   = "DIRECTORY";
  public static final String TYPE_PATH        = "PATH";
  public static final String TYPE_FONTNAME    = "FONTNAME";
  public static final String TYPE_FONT        = "FONT";
  public static final String TYPE_COMMAND     = "COMMAND";
  /**
   * Attribute suffixes. An option attribute key is "category.option.attribute", a category
   * attribute key is "category.attribute" and a group attribute key is "group.name.attribute".
   */
  protected static final String PROPERTY_TYPE               = "type";
  protected static final String PROPERTY_SHORT_DESC         = "short_desc";
  protected static final String PROPERTY_LONG_DESC          = "long_desc";
  protected static final String PROPERTY_DEFAULT_VALUE      = "default_value";
  protected static final String PROPERTY_INITIAL_VALUE      = "initial_value";
  protected static final String PROPERTY_VALUE_LIST         = "value_list";
  protected static final String PROPERTY_MUTEX_LIST         = "mutex_list";
  protected static final String PROPERTY_ENABLE             = "enable";
  protected static final String PROPERTY_PARAM_DESC         = "parameter_desc";
  protected static final String PROPERTY_SCOPE              = "scope";
  protected static final String PROPERTY_GROUP              = "group";
  protected static final String PROPERTY_ORDER              = "order";
  /**
   * Public because every stored option value qualifier ends with this suffix, for example
   * "type.Compile.debug.value".
   */
  public static final String PROPERTY_VALUE                 = "value";

  protected static final String GROUP_TYPE_PREFIX        = "MUTEX";

  // Group types.
  public static final String GROUP_TYPE_PANEL  = "PANEL";
  public static final String GROUP_TYPE_TAB    = "TAB";

  // Group scopes.
  public static final String SCOPE_TYPE_LOCAL      = "LOCAL";
  public static final String SCOPE_TYPE_GLOBAL     = "GLOBAL";
  
  /**
   * Sentinel stored in place of a value to mean unset. copySettings and getParameters treat it as
   * null, by identity or by a case-insensitive match.
   */
  public static final String NULL_VALUE              = "__NULL_VALUE";
  /**
   * In a parameter description, getParameter replaces every "@" with the option's value before any
   * directory escape is expanded.
   */
  public static final String ESC_VALUE               = "@";
  /**
   * Directory escapes that getParameter replaces with absolute OS locations when absolute paths
   * are requested. getEclipseEnv exports the same locations as "KEY=path" entries, where the key
   * is the escape with its two percent signs removed, so "%LISTDIR%" becomes "LISTDIR".
   */
  public static final String ESC_LISTING_DIR         = "%LISTDIR%";
  public static final String ESC_COPYLIB_DIR         = "%COPYLIB%";
  public static final String ESC_RESOURCES_DIR       = "%RESRC%";
  public static final String ESC_CBLSRC_DIR          = "%CBLSRC%";
  public static final String ESC_JAVASRC_DIR         = "%JAVASRC%";
  public static final String ESC_INTERMEDIATE_DIR    = "%INTR%";
  public static final String ESC_PROJECT_DIR         = "%PROJ%";
  public static final String ESC_WORKSPACE_DIR       = "%WORKSPACE_LOC%";
  public static final String ESC_WORK_DIR            = "%WRKDIR%";
  /**
   * Becomes a double quote when CobolCore.spacesAllowedInPath() is true, and an empty string
   * otherwise, so one description can quote paths only where spaces are possible.
   */
  public static final String ESC_QUOTE               = "%QUOTE%";
  /**
   * Composite escapes. Each expands to the project's own folder followed by the matching folder of
   * each referenced COBOL project, joined with File.pathSeparatorChar.
   */
  public static final String ESC_COPYLIB_DIRS        = "%COPYLIBS%";
  public static final String ESC_RESOURCES_DIRS      = "%RESRCS%";

  /**
   * Static and shared by all instances. Every constructor resets it, and convertNewLines reads it;
   * it stays null until the first instance has been constructed.
   */
  protected static String lineSep = null;                // new line character(s).

  /**
   * Merged option definitions. It stays null when the options directory is missing or none of the
   * three property files exists, and then every definition lookup returns null.
   */
  protected Properties properties = null;

  /**
   * Category names in sorted order. resourceOptions runs parallel to this array: entry i holds the
   * sorted option names of category i, and may be null when that category has no listed options.
   */
  protected String[] resourceOptionCategories = null;    // one entry per category (tab)
  protected String[][] resourceOptions = null;           // one entry per option for each category. 

  public ResourceOptions()
  {
    // System.getProperty can throw a SecurityException under a security manager, so any failure
    // falls back to "\n".
    try {
      lineSep = System.getProperty("line.separator");
    }
    catch (Exception e) { }
    if (lineSep == null) {
      lineSep = "\n";
    }

    // Runs the subclass's abstract getOptionsLocation and getOptionsFilename while the object is
    // still being constructed.
    initOptionSettings();
  }

  /**
   * Loads up to three files, from least to most specific, into one Properties object, so a later
   * file overrides the keys it repeats. With base name "opts", language "en" and region "US" it
   * reads opts.properties, then opts_en.properties, then opts_en_US.properties. It returns null
   * when none of the three exists.
   */
  private Properties getOptionsProperties(File dir)
  {
    String lang = System.getProperty("user.language");
    // Uses the older user.region property when it is set and falls back to user.country.
    String region = System.getProperty("user.region", System.getProperty("user.country"));

    Properties props = null;
    String optionsFilename = getOptionsFilename();
    File file = new File(dir, optionsFilename + ".properties");     // "default" language and region
    if (file.exists()) {
      props = loadOptionsProperties(props, file);
    }
    File file2 = new File(dir, optionsFilename + "_" + lang + ".properties");     // i.e. "en"
    if (file2.exists()) {
      props = loadOptionsProperties(props, file2);
    }
    File file3 = new File(dir, optionsFilename + "_" + lang + "_" + region + ".properties");      // i.e. "en_US"
    if (file3.exists()) {
      props = loadOptionsProperties(props, file3);
    }
    return props;
  }

  protected Properties getOptionsProperties()
  {
    return properties;
  }

  /**
   * Reads one definition key from the merged properties. "::" is replaced first and "//" second,
   * so "a//b::c" becomes "a/b:c" on Unix. It returns null when no properties are loaded or the key
   * is absent.
   */
  private String getOptionsProperty(String name)
  {
    Properties props = getOptionsProperties();
    if (props == null)
      return null;

    String s = (String)props.get(name);
    if (s == null)
      return null;
    return convertFileSeparators(convertPathSeparators(s));
  }

  /**
   * Creates the Properties object only once the file has been opened, so a failed first load
   * leaves it null. Loading into the object passed in lets each more specific file overwrite
   * earlier keys. Load errors are logged through CobolCore.log and the stream is closed in every
   * case.
   */
  private static Properties loadOptionsProperties(Properties props, File file)
  {
    FileInputStream fis = null;    
    try {
      fis = new FileInputStream(file);
      if (props == null) {
        props = new Properties();
      }
      props.load(fis); 
    } catch (Exception e) { 
        CobolCore.log(e);
    } finally {
      try {
        if (fis != null) 
          fis.close();
      } catch (IOException e) { } 
    }
    return props;
  }
  
  /**
   * Replace each '\n' character with the platform line separator.
   * 
   * @param description
   * @return
   */
  public static String convertNewLines(String description) 
  {
    // Each replacement rebuilds the string, and the search resumes after the inserted separator.
    // With lineSep "\r\n", "a\nb" becomes "a\r\nb". Skipping lineSep.length() characters stops the
    // '\n' inside the new "\r\n" from being found again, which would otherwise loop forever.
    if (description == null) {
      return null;
    }

    int index = 0;
    while (true) {
      index = description.indexOf('\n', index);
      if (index < 0)
        break;
      // A newline as the last character is replaced and the loop ends at once, because no text
      // follows it.
      if (index + 1 == description.length()) {
        description = description.substring(0, index) + lineSep;
        break;
      }
      description = description.substring(0, index) + lineSep + 
                                      description.substring(index + 1);
      index += lineSep.length();
    }
    return description;
  }

  /**
   *  Swap the "//" with the files separator for each platform.
   * @param path
   * @return
   */
  public static String convertFileSeparators(String path)
  {
    // Replaces each "//" with File.separator. "lib//copy" becomes "lib\copy" on Windows and
    // "lib/copy" elsewhere. The search resumes two characters past the start of each match.
    if (path == null) {
      return null;
    }

    int index = 0;
    while (true) {
      index = path.indexOf("//", index);
      if (index < 0)
        break;
      if (index + 2 == path.length()) {
        path = path.substring(0, index) + File.separator;
        break;
      }
      path = path.substring(0, index) + File.separator + path.substring(index + 2);
      index += 2;
    }
    return path;
  }

  /**
   *  Swap the "::" with the path separator for each platform.
   * @param path
   * @return
   */
  public static String convertPathSeparators(String path)
  {
    // Replaces each "::" with File.pathSeparator. "a::b" becomes "a;b" on Windows and "a:b"
    // elsewhere.
    if (path == null) {
      return null;
    }

    int index = 0;
    while (true) {
      index = path.indexOf("::", index);
      if (index < 0)
        break;
      if (index + 2 == path.length()) {
        path = path.substring(0, index) + File.pathSeparator;
        break;
      }
      path = path.substring(0, index) + File.pathSeparator + path.substring(index + 2);
      index += 2;
    }
    return path;
  }


  /**
   *  Initializes the options
   */
  private void initOptionSettings()
  {
    // When the location is not an existing directory the method returns early, so properties and
    // the category and option tables all stay null.
    String configDirectory = getOptionsLocation();
    File dir = new File(configDirectory);
    if (!dir.isDirectory()) {
      return;
    }

    properties = getOptionsProperties(dir);

    initCategoriesAndOptions();
  }
  
  /**
   * Sort by order.  The optionsByCategory correspond to the sorted category.
   * 
   * @param categories
   * @param optionsByCategory - ordered based on category.  One to one ratio.
   */
  private final void sortByOrder(String[] categories, String[][] optionsByCategory)
  {
    if (categories == null) {
      return;
    }

    String temp = null;
    String[] opts = null;
    String order1Str;
    String order2Str;
    int order1;
    int order2;

    for (int i = categories.length - 1; i >= 0; i--) {
      for (int j = 0; j < i; j++) {
        temp = categories[j];
        String temp2 = categories[j + 1];

        order1Str = getCategoryOrder(temp);
        order2Str = getCategoryOrder(temp2);
        order1 = 0;
        order2 = 0;

        if (order1Str == null) {
          order1 = 0xffff;  // highest possible order, amongst the ranges 0x0000 - 0xfffe.
        } else {
          try {
            order1 = Integer.valueOf(order1Str);
          } catch (Exception err) {
            order1 = 0xffff;
          }
        }

        if (order2Str == null) {
          order2 = 0xffff;  // highest possible order, amongst the ranges 0x0000 - 0xfffe.
        } else {
          try {
            order2 = Integer.valueOf(order2Str);
          } catch (Exception err) {
            order2 = 0xffff;
          }
        }

        // Swapping only on strictly greater keeps categories with equal orders in the sequence
        // they had before sorting, which is the property enumeration order.
        if (order1 > order2) {
          categories[j] = temp2;
          categories[j + 1] = temp;
          opts = optionsByCategory[j];
          optionsByCategory[j] = optionsByCategory[j + 1];
          optionsByCategory[j + 1] = opts;
        }
      }
    }
  }

  /**
   * Sort the options based on their prescribed orders
   * 
   * @param category
   * @param options
   * @return
   */
  private final String[] sortByOrder(String category, String[] options)
  {
    if (options == null) {
      return null;
    }
  
    String temp = null;
    String order1Str;
    String order2Str;
  
    float order1;
    float order2;
    
    for (int i = options.length - 1; i >= 0; i--) {
      for (int j = 0; j < i; j++) {
        temp = options[j];
        String temp2 = options[j + 1];
          
        order1Str = getOptionGroup(category, temp);
        /*
         *  Use the "order" of the "group" when available so the containing
         *  options will be sorted next to each other.  
         */
        if (order1Str != null) {
          String grouporder = getGroupOrder(order1Str);
          // With group order 3 and option order 2 the key is "3.00002", and with option order 12
          // it is "3.00012", so both sort between 3 and 4 by option order. A group without an
          // order gives "null.00002" and an option without an order gives "3.null"; neither
          // parses, so both count as 0xffff.
          order1Str = grouporder + "." + padOrder(getOptionOrder(category, temp));
        } else {
          order1Str = getOptionOrder(category, temp);
        }
        
        order2Str = getOptionGroup(category, temp2);
        
        if (order2Str != null) { 
          String grouporder = getGroupOrder(order2Str);
          order2Str = grouporder + "." + padOrder(getOptionOrder(category, temp2));
        } else {
          order2Str = getOptionOrder(category, temp2);
        }

        order1 = 0;
        order2 = 0;
  
        if (order1Str == null) {
          order1 = 0xffff;  // highest possible order, amongst the ranges 0x0000 - 0xfffe.
        } else {
          try {
            // Any parse failure, including a key built from a null order, counts as 0xffff and
            // moves the option towards the end.
            order1 = Float.valueOf(order1Str);
          } catch (Exception err) {
            order1 = 0xffff;
          }
        }
  
        if (order2Str == null) {
          order2 = 0xffff;  // highest possible order, amongst the ranges 0x0000 - 0xfffe.
        } else {
          try {
            order2 = Float.valueOf(order2Str);
          } catch (Exception err) {
            order2 = 0xffff;
          }
        }
  
        // Strict comparison leaves options with equal keys in their insertion order.
        if (order1 > order2) {
          options[j] = temp2;
          options[j + 1] = temp;
        }
      }
    }
  
    return options;
  }

  /**
   *  Zero-pad an option order to five digits (orders range 0x0000 - 0xfffe), so that behind
   *  the group order's decimal point order 2 stays before order 12.
   */
  private static String padOrder(String order)
  {
    if (order == null || order.length() >= 5) {
      return order;
    }
    return "00000".substring(order.length()) + order;
  }

  /**
   *  Sort the categories.
   */
  private static final String[] sort(String[] categories)
  {
    if (categories == null) {
      return null;
    }

    String temp = null;

    for (int i = categories.length - 1; i >= 0; i--) {
      for (int j = 0; j < i; j++) {
        temp = categories[j];
        String temp2 = categories[j + 1];

        if ((temp).compareTo(temp2) > 0) {
          categories[j] = temp2;
          categories[j + 1] = temp;
        }
      }
    }
    return categories;
  }

  /**
   *  Get String array from comma seperated list.  All values trimmed.  Use getValueFromStringArray to 
   *  reassemble.
   *  
   * @param list
   * @return
   */
  public static String[] getStringArrayFromValue(String list)
  {
    return getStringArrayFromValue(list, false, false);
  }

  /**
   *  Convert property string value into String array.
   */
  public static String[] getStringArrayFromValue(String list, boolean sort, boolean uppercase)
  {
    if (list == null) {
      return null;
    }
    Vector vector = new Vector();
    StringTokenizer tok = new StringTokenizer(list, ",");
    String entry;
    while (tok.hasMoreTokens()) {
      entry = tok.nextToken().trim();
      if (uppercase) {
        entry = entry.toUpperCase();
      }
      vector.addElement(entry);
    }
    int len = vector.size();
    if (len == 0) {
      return null;
    }

    String[] s = new String[len];
    vector.copyInto(s);
    if (sort) {
      s = sort(s);
    }
    return s;
  }
  
  /**
   *  Create a single string from possible comma seperated array.  All values trimmed.  Use getStringArrayFromValue to 
   *  disassemble.
   * @param s
   * @return
   */
  public static String getValueFromStringArray(String[] s)
  {
    if (s == null) {
      return null;
    }

    int len = s.length;
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < len; i++) {
      if (i > 0) {
        buf.append(", ");
      }
      buf.append(s[i]);
    }
    return buf.toString();
  }

  /**
   *  Convert property string value into String array.
   */
  public static String[] getPathEntriesFromValue(String list)
  {
    if (list == null) {
      return null;
    }
    Vector vector = new Vector();
    StringTokenizer tok = new StringTokenizer(list, File.pathSeparator);
    while (tok.hasMoreTokens())
      vector.addElement(tok.nextToken().trim());
    int len = vector.size();
    if (len == 0) {
      return null;
    }

    String[] s = new String[len];
    vector.copyInto(s);
    return s;
  }

  /**
   * Check whether the version is within the current running version.
   * Every version is currently treated as in range.
   * 
   * @param version
   *          to consult
   * @return always true.
   */
  private static boolean isInVersionRange(String version)
  {
    // Because this returns true, any enable value other than "true" or "false" counts as enabled.
    return true;
  }

  // Initialize properties into categories and their contained options
  private void initCategoriesAndOptions()
  {
    // Cleared first so that a later return or exception never leaves the tables from an earlier
    // build.
    resourceOptionCategories = null;
    resourceOptions = null;

    if (properties == null) {
      return;
    }

    Vector categoryVector = new Vector();
    Vector optionVector = new Vector();
    
    String shortDesc = "." + PROPERTY_SHORT_DESC;

    String opt;
    int index = 0;
    int i = 0;
    String propName;
    String key;
    Enumeration en;
    en = properties.propertyNames();
    while (en.hasMoreElements()) {
      key = (String)en.nextElement();
      opt = key.toLowerCase();
      try {
        index = opt.indexOf('.');
        if (index < 0) {
          continue;
        }
        int index2 = opt.indexOf('.', index + 1);
        // Only a one-dot key can declare a category. Other one-dot keys, such as "Compile.order",
        // are ignored here.
        if (index2 < 0) {
          // Category short description property must exist when there is a category.
          // Category initially enclosed as set.
          if (opt.endsWith(shortDesc)) {
            propName = key.substring(0, index);

            if (!isCategoryEnabled(propName)) {
              continue;
            }
            
            if (!categoryVector.contains(propName)) {
              categoryVector.addElement(propName);
            }
          }
          continue;
        }
        // Is it a complete definition?
        if (!opt.endsWith("." + PROPERTY_TYPE)) {
          continue;
        }
        
        propName = key.substring(0, index);
        // Keys under "group." define option groups, not categories, and are read only through the
        // getGroup* methods.
        if (PROPERTY_GROUP.equalsIgnoreCase(propName)) {
          continue;
        }
        
        if (!isCategoryEnabled(propName)) {  // category must be enabled
          continue;
        }

        // An option definition registers its category even when no ".short_desc" key exists for
        // that category.
        i = categoryVector.indexOf(propName);
        if (i < 0) {
          i = categoryVector.size();
          categoryVector.addElement(propName);
        }

        // optionVector is padded so that its slot i lines up with category i. Categories that came
        // from a short_desc key keep a null slot until one of their options arrives.
        if (i >= optionVector.size()) {
          optionVector.setSize(i + 1);
        }
        // The slot is created before the option's enable and type checks, so a category whose
        // options are all disabled or of COMMAND type still appears, with an empty vector and
        // later a null option array.
        Vector vector = (Vector)optionVector.elementAt(i);
        if (vector == null) {
          vector = new Vector();
          optionVector.setElementAt(vector, i);
        }
        
        opt = key.substring(index + 1, index2);
        if (!isOptionEnabled(propName, opt)) {
          continue;
        }

        // COMMAND-type options are left out of the lists, so none of the per-index accessors or
        // getParameters sees them.
        if (!isOptionOfType(propName, opt, TYPE_COMMAND)) {
          vector.addElement(opt);
        }
      } catch (Exception e) {
      }
    }

    int mainSize = categoryVector.size();
    // When no category was found both tables stay null.
    if (mainSize == 0)
      return;

    resourceOptionCategories = new String[mainSize];
    categoryVector.copyInto(resourceOptionCategories);

    resourceOptions = new String[mainSize][];
    try {
      for (i = 0; i < mainSize; i++) {
        // A category added after the last slot of optionVector has no options. elementAt then
        // throws for it, the outer catch ends the loop, and that category's entry stays null.
        Vector vector = (Vector)optionVector.elementAt(i);
        if (vector != null) {
          int size = vector.size();
          if (size != 0) {
            resourceOptions[i] = new String[size];
            vector.copyInto(resourceOptions[i]);
            try {
              // A failure while sorting leaves that category's options in enumeration order.
              resourceOptions[i] = sortByOrder(resourceOptionCategories[i], resourceOptions[i]);
            } catch (Exception errSort) {
              // quietly ignore
            }
          }
        }
      }
    } catch (Exception err) {
      // quietly ignore
    }
    
    // The categories are sorted last, after their option arrays are filled, and this call swaps
    // each option array along with its category.
    sortByOrder(resourceOptionCategories, resourceOptions);
  }
  
  /**
   * Matches the name case-insensitively and returns the first matching index, or -1 when the name
   * is null or no categories are loaded.
   */
  private int getCategoryIndex(String category)
  {
    String[] cats = getCategories();
    if ((category == null) || (cats == null)) {
      return -1;
    }

    int len = cats.length;
    for (int i = 0; i < len; i++) {
      if (category.equalsIgnoreCase(cats[i])) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Any failure, such as an index out of range or no categories loaded, yields null.
   */
  public String getCategory(int categoryIndex)
  {
    try {
      return resourceOptionCategories[categoryIndex];
    } catch (Exception e) {
      return null;
    }
  }

  public String[] getCategories()
  {
    return resourceOptionCategories;
  }

  /**
   * Returns an empty array, not null, when no categories are loaded.
   */
  public String[] getCategoryShortDescriptions()
  {
    String[] cat = getCategories();
    int len = 0;
    if (cat != null) {
      len = cat.length;
    }
    String[] sdesc = new String[len];
    for (int i = 0; i < len; i++) {
      sdesc[i] = getCategoryShortDescription(cat[i]);
    }
    return sdesc;
  }

  public String getCategoryShortDescription(String category)
  {
    return getOptionsProperty(category + "." + PROPERTY_SHORT_DESC);
  }

  public String getCategoryLongDescription(int categoryIndex)
  {
    return getCategoryLongDescription(getCategory(categoryIndex));
  }

  public String getCategoryLongDescription(String category)
  {    
    // Long descriptions may contain "\n", which is converted to the platform line separator.
    return convertNewLines(getOptionsProperty(category + "." + PROPERTY_LONG_DESC));
  }

  public boolean isCategoryEnabled(int categoryIndex)
  {
    return isCategoryEnabled(getCategory(categoryIndex));
  }

  /**
   * Enabled when the key is absent or set to "true". Disabled only by "false", compared without
   * case. Any other value goes to isInVersionRange.
   */
  public boolean isCategoryEnabled(String category)
  {
    String value = getOptionsProperty(category + "." + PROPERTY_ENABLE);
    if (value == null) {
      return true;
    }

    if ("false".equalsIgnoreCase(value))
      return false;
    if ("true".equalsIgnoreCase(value))
      return true;

    return isInVersionRange(value);
  }
  
  /**
   * Obtain the specified order of the preference category.
   * 
   * @param category to consult
   * @return order of the category
   */
  public String getCategoryOrder(String category)
  {
    return getOptionsProperty(category + "." + PROPERTY_ORDER);
  }

  /**
   * Returns null for an index out of range. A valid index can still return null for a category
   * without listed options.
   */
  public String[] getOptions(int categoryIndex)
  {
    if ((categoryIndex < 0) || (categoryIndex >= resourceOptions.length)) {
      return null;
    }

    return resourceOptions[categoryIndex];
  }

  /**
   * Looks the category up by name without case through getCategoryIndex.
   */
  public String[] getOptions(String category)
  {
    int index = getCategoryIndex(category);
    if (index < 0) {
      return null;
    }
    return resourceOptions[index];
  }

  /**
   * Returns null when the category is unknown, has no options, or the index is out of range.
   */
  public String getOption(String category, int optionIndex)
  {
    String[] options = getOptions(category);
    if (options == null) {
      return null;
    }

    if ((optionIndex < 0) || (optionIndex >= options.length)) {
      return null;
    }

    return options[optionIndex];
  }

  public String getOption(int categoryIndex, int optionIndex)
  {
    String[] options = getOptions(categoryIndex);
    if (options == null) {
      return null;
    }

    if ((optionIndex < 0) || (optionIndex >= options.length)) {
      return null;
    }

    return options[optionIndex];
  }

  /**
   * Compares the word before the first space of a type string. With prefix "REPEATABLE",
   * "REPEATABLE TEXT" matches, and "TEXT" does not match because it has no space. A null type
   * string matches only a null prefix.
   */
  public static boolean isOptionOfPrefixType(String targetType, String prefixType)
  {
    if (targetType == null) {
      return (prefixType == null);
    }
    int index = targetType.indexOf(' ');
    if (index < 0) {
      return false;
    } 

    String type = targetType.substring(0, index);
    return type.equalsIgnoreCase(prefixType);
  }

  /**
   * All three arguments are Strings, so this resolves to the instance overload that reads the
   * option's type by category and option name.
   */
  public boolean isOptionOfPrefixType(int categoryIndex, int optionIndex, String prefixType)
  {
    return isOptionOfPrefixType(getCategory(categoryIndex), getOption(categoryIndex, optionIndex), prefixType);
  }

  public boolean isOptionOfPrefixType(String category, int optionIndex, String prefixType)
  {
    return isOptionOfPrefixType(category, getOption(category, optionIndex), prefixType);
  }
  
  /**
   * An option without a type never matches.
   */
  public boolean isOptionOfPrefixType(String category, String option, String prefixType)
  {
    String type = getOptionType(category, option);
    if (type == null) {
      return false;
    }
    return isOptionOfPrefixType(type, prefixType);
  }  

  /**
   * With a space, compares the part after the first space, so "LIMITED_REPEATABLE TEXT" matches
   * "TEXT". Without a space the whole string is compared, so "COMMAND" matches "COMMAND".
   * Comparisons ignore case.
   */
  public static boolean isOptionOfType(String targetType, String type)
  {
    if (targetType == null) {
      return (type == null);
    }
    int index = targetType.indexOf(' ');
    if (index < 0) {
      return targetType.equalsIgnoreCase(type);
    } 

    String t = targetType.substring(index + 1);
    return t.equalsIgnoreCase(type);
  }

  public boolean isOptionOfType(int categoryIndex, int optionIndex, String type)
  {
    return isOptionOfType(getCategory(categoryIndex), getOption(categoryIndex, optionIndex), type);
  }

  public boolean isOptionOfType(String category, int optionIndex, String type)
  {
    return isOptionOfType(category, getOption(category, optionIndex), type);
  }
  
  public boolean isOptionOfType(String category, String option, String type)
  {
    String t = getOptionType(category, option);
    if (t == null) {
      return false;
    }
    return isOptionOfType(t, type);
  }  

  /**
   * Returns one type per listed option, in list order, or an empty array when the category has no
   * options.
   */
  public String[] getOptionTypes(int categoryIndex)
  {
    String[] options = getOptions(categoryIndex);
    int len = 0;
    if (options != null) {
      len = options.length;
    }
    String[] types = new String[len];
    for (int i = 0; i < len; i++) {
      types[i] = getOptionType(categoryIndex, i);
    }
    return types;
  }
  
  public String[] getOptionTypes(String category)
  {
    String[] options = getOptions(category);
    int len = 0;
    if (options != null) {
      len = options.length;
    }
    String[] types = new String[len];
    for (int i = 0; i < len; i++) {
      types[i] = getOptionType(category, i);
    }
    return types;
  }
  
  public String getOptionType(int categoryIndex, int optionIndex)
  {
    return getOptionType(getCategory(categoryIndex), getOption(categoryIndex, optionIndex));
  }
  
  public String getOptionType(String category, int optionIndex)
  {
    return getOptionType(category, getOption(category, optionIndex));
  }
  
  /**
   * The type is upper-cased, so callers may compare it with the TYPE_ constants directly.
   */
  public String getOptionType(String category, String option)
  {
    String s = getOptionsProperty(category + "." + option + "." + PROPERTY_TYPE);
    if (s == null) {
      return null;
    }

    return s.toUpperCase();
  }

  /**
   * Returns one short description per listed option, in list order, or an empty array when the
   * category has none.
   */
  public String[] getOptionShortDescriptions(int categoryIndex)
  {
    String[] options = getOptions(categoryIndex);
    int len = 0;
    if (options != null) {
      len = options.length;
    }
    String[] sdesc = new String[len];
    for (int i = 0; i < len; i++) {
      sdesc[i] = getOptionShortDescription(categoryIndex, i);
    }
    return sdesc;
  }
  
  public String[] getOptionShortDescriptions(String category)
  {
    String[] options = getOptions(category);
    int len = 0;
    if (options != null) {
      len = options.length;
    }
    String[] sdesc = new String[len];
    for (int i = 0; i < len; i++) {
      sdesc[i] = getOptionShortDescription(category, i);
    }
    return sdesc;
  }
  
  public String getOptionShortDescription(int categoryIndex, int optionIndex)
  {
    return getOptionShortDescription(getCategory(categoryIndex), getOption(categoryIndex, optionIndex));
  }

  public String getOptionShortDescription(String category, int optionIndex)
  {
    return getOptionShortDescription(category, getOption(category, optionIndex));
  }

  public String getOptionShortDescription(String category, String option)
  {
    return getOptionsProperty(category + "." + option + "." + PROPERTY_SHORT_DESC);
  }

  /**
   * Returns one long description per listed option, in list order, with newlines converted, or an
   * empty array when the category has none.
   */
  public String[] getOptionLongDescriptions(int categoryIndex)
  {
    String[] options = getOptions(categoryIndex);
    int len = 0;
    if (options != null) {
      len = options.length;
    }
    String[] ldesc = new String[len];
    for (int i = 0; i < len; i++) {
      ldesc[i] = getOptionLongDescription(categoryIndex, i);
    }
    return ldesc;
  }
  
  public String[] getOptionLongDescriptions(String category)
  {
    String[] options = getOptions(category);
    int len = 0;
    if (options != null) {
      len = options.length;
    }
    String[] ldesc = new String[len];
    for (int i = 0; i < len; i++) {
      ldesc[i] = getOptionLongDescription(category, i);
    }
    return ldesc;
  }

    public String getOptionLongDescription(int categoryIndex, int optionIndex)
  {
    return getOptionLongDescription(getCategory(categoryIndex), getOption(categoryIndex, optionIndex));
  }

  public String getOptionLongDescription(String category, int optionIndex)
  {
    return getOptionLongDescription(category, getOption(category, optionIndex));
  }

  public String getOptionLongDescription(String category, String option)
  {
    return convertNewLines(getOptionsProperty(category + "." + option + "." + PROPERTY_LONG_DESC));
  }

  public String getOptionDefaultValue(int categoryIndex, int optionIndex)
  {
    return getOptionDefaultValue(getCategory(categoryIndex), getOption(categoryIndex, optionIndex));
  }

  public String getOptionDefaultValue(String category, int optionIndex)
  {
    return getOptionDefaultValue(category, getOption(category, optionIndex));
  }

  /**
   * getParameters compares this value case-insensitively with a stored value and leaves an option
   * out when they are equal.
   */
  public String getOptionDefaultValue(String category, String option)
  {
    return getOptionsProperty(category + "." + option + "." + PROPERTY_DEFAULT_VALUE);
  }

  public String getOptionInitialValue(int categoryIndex, int optionIndex)
  {
    return getOptionInitialValue(getCategory(categoryIndex), getOption(categoryIndex, optionIndex));
  }

  public String getOptionInitialValue(String category, int optionIndex)
  {
    return getOptionInitialValue(category, getOption(category, optionIndex));
  }

  /**
   * setInitialValues writes this value as the option's starting stored value.
   */
  public String getOptionInitialValue(String category, String option)
  {
    return getOptionsProperty(category + "." + option + "." + PROPERTY_INITIAL_VALUE);
  }
  
  public String[] getOptionValueList(int categoryIndex, int optionIndex)
  {
    return getOptionValueList(getCategory(categoryIndex), getOption(categoryIndex, optionIndex));
  }

  public String[] getOptionValueList(String category, int optionIndex)
  {
    return getOptionValueList(category, getOption(category, optionIndex));
  }

  /**
   * The value list is a comma-separated list of "label=value" pairs. getValueFromValueList and
   * getLabelFromValueList translate between its two sides.
   */
  public String[] getOptionValueList(String category, String option)
  {
    String s = getOptionsProperty(category + "." + option + "." + PROPERTY_VALUE_LIST);
    if (s == null) {
      return null;
    }

    return getStringArrayFromValue(s);
  }
  
  public String[][] getOptionMutexList(int categoryIndex, int optionIndex)
  {
    return getOptionMutexList(getCategory(categoryIndex), getOption(categoryIndex, optionIndex));
  }

  public String[][] getOptionMutexList(String category, int optionIndex)
  {
    return getOptionMutexList(category, getOption(category, optionIndex));
  }

  /**
   * Returns two parallel rows: row 0 holds category names and row 1 holds option names. An entry
   * "Link.map" names option "map" in category "Link", and a bare entry "debug" uses the given
   * category. So "debug, Link.map" in category "Compile" gives
   * [["Compile","Link"],["debug","map"]]. An entry is split at its first dot, so "a.b.c" becomes
   * category "a" and option "b.c".
   */
  public String[][] getOptionMutexList(String category, String option)
  {
    String s = getOptionsProperty(category + "." + option + "." + PROPERTY_MUTEX_LIST);
    if (s == null) {
      return null;
    }

    String[] sa = getStringArrayFromValue(s);
    if (sa == null) {
      return null;
    }
    
    int len = sa.length;
    String[][] list = new String[2][];
    list[0] = new String[len];
    list[1] = new String[len];
    
    String cat = category;
    String entry;
    int index;
    for (int i = 0; i < len; i++) {
      entry = sa[i];
      index = entry.indexOf('.');
      if (index >= 0) {
        cat = entry.substring(0, index);
        try {
          option = entry.substring(index + 1);
        } catch (Exception eOption) {
        }        
      } else {
        cat = category;
        option = entry;
      }
      list[0][i] = cat;
      list[1][i] = option;
    }
    return list;
  }
  
  public boolean isOptionEnabled(int categoryIndex, int optionIndex)
  {
    return isOptionEnabled(getCategory(categoryIndex), getOption(categoryIndex, optionIndex));
  }

  public boolean isOptionEnabled(String category, int optionIndex)
  {
    return isOptionEnabled(category, getOption(category, optionIndex));
  }

  /**
   * Uses the same enable rules as isCategoryEnabled, applied to the "category.option.enable" key.
   */
  public boolean isOptionEnabled(String category, String option)
  {
    String value = getOptionsProperty(category + "." + option + "." + PROPERTY_ENABLE);
    if (value == null) {
      return true;
    }

    if ("false".equalsIgnoreCase(value))
      return false;
    if ("true".equalsIgnoreCase(value))
      return true;

    return isInVersionRange(value);
  }

  public String getOptionParameterDescription(int categoryIndex, int optionIndex)
  {
    return getOptionParameterDescription(getCategory(categoryIndex), getOption(categoryIndex, optionIndex));
  }
  
  public String getOptionParameterDescription(String category, int optionIndex)  
  {
    return getOptionParameterDescription(category, getOption(category, optionIndex));
  }

  public String getOptionParameterDescription(String category, String option)  
  {
    return getOptionsProperty(category + "." + option + "." + PROPERTY_PARAM_DESC);
  }
  
  private String getOptionOrder(String category, String option)
  {
    return getOptionsProperty(category + "." + option + "." + PROPERTY_ORDER);
  }

  public String getOptionScope(int categoryIndex, int optionIndex)
  {
    return getOptionScope(getCategory(categoryIndex), getOption(categoryIndex, optionIndex));
  }
  
  public String getOptionScope(String category, int optionIndex)
  {
    return getOptionScope(category, getOption(category, optionIndex));
  }
  
  public String getOptionScope(String category, String option)
  {
    return getOptionsProperty(category + "." + option + "." + PROPERTY_SCOPE);
  }
  
  public String getOptionGroup(int categoryIndex, int optionIndex)
  {
    return getOptionGroup(getCategory(categoryIndex), getOption(categoryIndex, optionIndex));
  }

  public String getOptionGroup(String category, int optionIndex)
  {
    return getOptionGroup(category, getOption(category, optionIndex));
  }
  
  public String getOptionGroup(String category, String option)
  {
    return getOptionsProperty(category + "." + option + "." + PROPERTY_GROUP);
  }
  
  /**
   * Group attributes live under "group.name.type" and similar keys. initCategoriesAndOptions skips
   * those keys, so groups never appear as categories.
   */
  public String getGroupType(String group)
  {
    return getOptionsProperty(PROPERTY_GROUP + "." + group + "." + PROPERTY_TYPE);
  }
  
  public String getGroupShortDescription(String group)
  {
    return getOptionsProperty(PROPERTY_GROUP + "." + group + "." + PROPERTY_SHORT_DESC);
  }
  
  public String getGroupLongDescription(String group)
  {
    return getOptionsProperty(PROPERTY_GROUP + "." + group + "." + PROPERTY_LONG_DESC);
  }
  
  public String getGroupScope(String group)
  {
    return getOptionsProperty(PROPERTY_GROUP + "." + group + "." + PROPERTY_SCOPE);
  }
  
  /**
   * Retrieve order number of the group.
   * @param group to consult
   * @return null if not exists or not explicity declared.
   */
  private String getGroupOrder(String group)
  {
    return getOptionsProperty(PROPERTY_GROUP + "." + group + "." + PROPERTY_ORDER);
  }
  
  /**
   * Launch configuration attributes are named "pluginId:qualifier". The method returns null for a
   * null configuration, a missing attribute, or a CoreException.
   */
  public static String getPersistentProperty(ILaunchConfiguration config, String qualifier) 
  {
    if (config == null)
      return null;
      
    try {
      return config.getAttribute(CobolCore.PLUGIN_ID + ":" + qualifier, (String)null);
    } catch (CoreException e) {
      return null;
    }
  }

  /**
   * Obtain per project property.  @see IProject#getPersistentProperty.
   * 
   * @param project
   * @param qualifier
   * @return property value.
   */
  public static String getPersistentProperty(IResource project, String qualifier) 
  {
    if (project == null)
      return null;

    try {
      return project.getPersistentProperty(new QualifiedName(CobolCore.PLUGIN_ID, qualifier));
    } catch (CoreException e) {
      return null;
    }
  }

  /**
   * A resource that is not an IProject, such as a folder or file, reads from releaseResource
   * instead when its use_global flag is true or unset. An IProject always reads its own property.
   * When project is null the release resource is used.
   */
  public String getPersistentProperty(IResource releaseResource, IResource project, String qualifier)
  {
    if (project == null) {
      project = releaseResource;
    }
    
    // Test the "globals" for each project.
    if (!(project instanceof IProject)) {
      // If globals are to be used, then global parameters are the actual set property.
      if (getPersistentBooleanProperty(project, getResourceOptionType() + "." + USE_GLOBAL_SETTING, true)) {
        project = releaseResource;
      }
    }
    
    try {
      return project.getPersistentProperty(new QualifiedName(CobolCore.PLUGIN_ID, qualifier));
    } catch (CoreException e) {
      return null;
    }
  }
  
  /**
   * Writes only when config is a working copy. Any other configuration is ignored without error
   * through the caught ClassCastException.
   */
  public static void setPersistentProperty(ILaunchConfiguration config, String qualifier, String value) throws CoreException
  {
    try {
      ILaunchConfigurationWorkingCopy wcopy = (ILaunchConfigurationWorkingCopy)config;
      wcopy.setAttribute(CobolCore.PLUGIN_ID + ":" + qualifier, value);
    } catch (ClassCastException e) {
    }
  }

  public static void setPersistentProperty(IResource project, String qualifier, String value) throws CoreException
  {
    project.setPersistentProperty(new QualifiedName(CobolCore.PLUGIN_ID, qualifier), value);
  }

  public static boolean getPersistentBooleanProperty(IResource project, String qualifier)
  {
    return getPersistentBooleanProperty(project, qualifier, false);
  }
  
  public static boolean getPersistentBooleanProperty(ILaunchConfiguration config, String qualifier)
  {
    return getPersistentBooleanProperty(config, qualifier, false);
  }

  /**
   * Applies the same use_global redirection as the three-argument getPersistentProperty before it
   * reads the boolean.
   */
  public boolean getPersistentBooleanProperty(IResource releaseResource, IResource project, String qualifier, boolean defaultValue)
  {
    if (project == null) {
      project = releaseResource;
    }
    
    // Test the "globals" for each project.
    if (!(project instanceof IProject)) {
      // If globals are to be used, then global parameters are the actual set property.
      if (getPersistentBooleanProperty(project, getResourceOptionType() + "." + USE_GLOBAL_SETTING, true)) {
        project = releaseResource;
      }
    }
    return getPersistentBooleanProperty(project, qualifier, defaultValue);
  }
  
  /**
   * The default applies only when the attribute is absent. Boolean.valueOf is true only for "true"
   * in any case, so a stored "yes" reads as false.
   */
  public static boolean getPersistentBooleanProperty(ILaunchConfiguration config, String qualifier, boolean defaultValue)
  {
    String s = getPersistentProperty(config, qualifier);
    if (s == null) {
      return defaultValue;
    }

    boolean b = defaultValue;
    try {
      b = Boolean.valueOf(s).booleanValue();
    } catch (Exception e) {
      b = defaultValue;
    }
    return b;
  }

  /**
   * The default applies only when the property is absent. Any stored value other than "true", in
   * any case, reads as false.
   */
  public static boolean getPersistentBooleanProperty(IResource project, String qualifier, boolean defaultValue)
  {
    String s = getPersistentProperty(project, qualifier);
    if (s == null) {
      return defaultValue;
    }

    boolean b = defaultValue;
    try {
      b = Boolean.valueOf(s).booleanValue();
    } catch (Exception e) {
      b = defaultValue;
    }
    return b;
  }
  
  /**
   * Without a release project the value is written unconditionally. Otherwise it is written only
   * when the configuration's use_global flag is explicitly stored as not true; an unset flag
   * counts as true and nothing is written.
   */
  public void setOptionValue(IProject releaseProject, ILaunchConfiguration config, String option, String value) throws CoreException
  {
    if (config == null) {
      return;
    }

    // Without a release project the value is always set.
    if (releaseProject == null) {
      setPersistentProperty(config, option, value);
      return;
    }

    // Test the "globals" for each project.
    if (getPersistentBooleanProperty(config, getResourceOptionType() + "." + USE_GLOBAL_SETTING, true)) {
      return;  // not set if globals are used.
    }
    setPersistentProperty(config, option, value);
  }

  /**
   * A non-project resource keeps its own value only when its use_global flag is stored as not
   * true. An IProject, including the release project used when project is null, is always written.
   */
  public void setOptionValue(IProject releaseProject, IResource project, String option, String value) throws CoreException
  {
    if (project == null) {
      project = releaseProject;
    }
    
    // If globals are to be used, then global parameters are the actual set property.
    if (!(project instanceof IProject)) {
      if (getPersistentBooleanProperty(project, getResourceOptionType() + "." + USE_GLOBAL_SETTING, true)) {
        return;  // not set if globals are used.
      }      
    }

    setPersistentProperty(project, option, value);
  }
  
  /** 
   * Retrieve the value associated with the option.
   * 
   * @param config containing this option value
   * @param categoryIndex of the category this option is defined
   * @param optionIndex the order in the category 
   * @return the value.  Null if does not exist or not yet set.
   */ 
  public String getOptionValue(ILaunchConfiguration config, int categoryIndex, int optionIndex)
  {
    return getPersistentProperty(config, getResourceOptionType() + "." + getCategory(categoryIndex) + "." + getOption(categoryIndex, optionIndex) + "." + PROPERTY_VALUE);
  }

  /**
   * Retrieve the value associated with the option.
   * 
   * @param project containing this option value
   * @param categoryIndex of the category this option is defined
   * @param optionIndex the order in the category 
   * @return the value.  Null if does not exist or not yet set.
   */
  public String getOptionValue(IResource project, int categoryIndex, int optionIndex)
  {
    return getPersistentProperty(project, getResourceOptionType() + "." + getCategory(categoryIndex) + "." + getOption(categoryIndex, optionIndex) + "." + PROPERTY_VALUE);
  }
  
  /** 
   * Retrieve the value associated with the option.
   * 
   * @param releaseProject of the release project
   * @param project containing this option value
   * @param categoryIndex of the category this option is defined
   * @param optionIndex the order in the category 
   * @return the value.  Null if does not exist or not yet set.
   */ 
  public String getOptionValue(IProject releaseProject, IResource project, int categoryIndex, int optionIndex)
  {
    if (releaseProject == null) {
      return null;
    }
    
    if (project == null) {
      project = releaseProject;
    }
    
    // Test the "globals" for each project.
    if (!(project instanceof IProject)) {
      // If globals are to be used, then global parameters are the actual set property.
      if (getPersistentBooleanProperty(project, getResourceOptionType() + "." + USE_GLOBAL_SETTING, true)) {
        project = releaseProject;
      }  
    }
    return getOptionValue(project, categoryIndex, optionIndex);
  }

  /**
   * On a non-project resource, removes its use_global flag, so it reads as true again, and removes
   * the stored value of every listed option in the category. Options then fall back to their
   * definition defaults. An unknown category index stops after the flag has been cleared.
   */
  public void setOptionsToDefaults(IProject releaseProject, IResource project, int categoryIndex) throws CoreException
  {
    if (project == null) {
      project = releaseProject;
    }
    
    if (!(project instanceof IProject)) {
      setPersistentProperty(project, getResourceOptionType() + "." + USE_GLOBAL_SETTING, null);
    }
    
    String cat = getCategory(categoryIndex);
    if (cat == null) {
      return;
    }
    String[] options = getOptions(cat);
    if (options == null) {
      return;
    }

    int len = options.length;
    for (int i = 0; i < len; i++) {
      setPersistentProperty(project, getResourceOptionType() + "." + cat + "." + options[i] + "."  + PROPERTY_VALUE, null);
    }

    return;
  }
     
  /**
   * Replaces every "%PROJ%", matched without case on the upper-cased text, with the project's
   * workspace-relative full path. With project path "/P", "%proj%/bin" becomes "/P/bin". The
   * search resumes after the inserted path so it is not scanned again. The result is then
   * normalised through Path.
   */
  public static String convertProjectEscapeToProjectLocation(IProject project, String parameter)
  {
    if (project == null) {
      return null;
    }
    String value = project.getFullPath().toString();
    if (value == null) {
      value = "";
    }

    String escape = ESC_PROJECT_DIR;
    int len = escape.length();
    int index = 0;
    while (true) {
      index = parameter.toUpperCase().indexOf(escape, index);
      if (index < 0)
        break;
      if (index == (parameter.length() - len)) {
        parameter = parameter.substring(0, index) + value;
        break;
      }
      parameter = parameter.substring(0, index) + value + parameter.substring(index + len);
      index += value.length();
    }
    
    return new Path(parameter).toString();
  }
    
  /**
   * Replaces every occurrence of escChars, matched on the upper-cased description, with value. A
   * null description becomes "" and a null value becomes "". For example "-D@" with value "X"
   * gives "-DX". When an exception occurs it is logged and the text as it was before replacing is
   * returned.
   */
  private static String getParameterDesc(String paramDesc, String value, String escChars)
  {
    if (paramDesc == null) {
      paramDesc = "";
    }
    if (escChars == null) {
      return paramDesc;  // should NOT happen
    }
    String ret = paramDesc;
    
    try {
      if (value == null) {
        value = "";
      }
      int len = escChars.length();
  
      int index = 0;
      while (true) {
        index = paramDesc.toUpperCase().indexOf(escChars, index);
        if (index < 0)
          break;
        if (index == (paramDesc.length() - len)) {
          paramDesc = paramDesc.substring(0, index) + value;
          break;
        }
        paramDesc = paramDesc.substring(0, index) + value + paramDesc.substring(index + len);
        index += value.length();
      }
      ret = paramDesc;
    } catch (Exception e) {
          CobolCore.log(e);
    }
    
    return ret;
  }

  /**
   * Retrieve special resource locations relevant to COBOL Development.
   * 
   * @param project to consult
   * @return a set of KEY=VALUE projects.  Should not contain null value.
   */
  public static String[] getEclipseEnv(IProject project)
  {
    // Builds "KEY=value" entries for the project's special folders. Each key is an escape without
    // its percent signs, and a folder that CobolCore.getFolderResource does not resolve is left
    // out. Returns null for a null or nonexistent project.
    if (project == null || !project.exists()) {
      return null;
    }
    
    // Set absolute paths for related resource locations : the key is the escape without its '%' delimiters.
    ArrayList list = new ArrayList();
    IResource resource;
    String key;

    resource = CobolCore.getFolderResource(project, CobolCore.getListingFolder(project));
    if (resource != null) {
      key = ESC_LISTING_DIR.substring(1, ESC_LISTING_DIR.length() - 1);
      list.add(key + "=" + resource.getLocation().toOSString());
    }

    resource = CobolCore.getFolderResource(project, CobolCore.getCopylibFolder(project));
    if (resource != null) {
      key = ESC_COPYLIB_DIR.substring(1, ESC_COPYLIB_DIR.length() - 1);
      list.add(key + "=" + resource.getLocation().toOSString());
    }

    resource = CobolCore.getFolderResource(project, CobolCore.getResourcesFolder(project));
    if (resource != null) {
      key = ESC_RESOURCES_DIR.substring(1, ESC_RESOURCES_DIR.length() - 1);
      list.add(key + "=" + resource.getLocation().toOSString());
    }

    resource = CobolCore.getFolderResource(project, CobolCore.getWorkingDirFolder(project));
    if (resource != null) {
      key = ESC_WORK_DIR.substring(1, ESC_WORK_DIR.length() - 1);
      list.add(key + "=" + resource.getLocation().toOSString());
    }

    // resource is the project, which is non-null here, so the PROJ and WORKSPACE_LOC entries are
    // always added.
    resource = project;
    if (resource != null) {
      key = ESC_PROJECT_DIR.substring(1, ESC_PROJECT_DIR.length() - 1);
      list.add(key + "=" + resource.getLocation().toOSString());
    }

    if (resource != null) {
      key = ESC_WORKSPACE_DIR.substring(1, ESC_WORKSPACE_DIR.length() - 1);
      list.add(key + "=" + project.getWorkspace().getRoot().getLocation().toOSString());
    }

    resource = CobolCore.getFolderResource(project, CobolCore.getCobolSourceFolder(project));
    if (resource != null) {
      key = ESC_CBLSRC_DIR.substring(1, ESC_CBLSRC_DIR.length() - 1);
      list.add(key + "=" + resource.getLocation().toOSString());
    }

    resource = CobolCore.getFolderResource(project, CobolCore.getJavaSourceFolder(project));
    if (resource != null) {
      key = ESC_JAVASRC_DIR.substring(1, ESC_JAVASRC_DIR.length() - 1);
      list.add(key + "=" + resource.getLocation().toOSString());
    }

    resource = CobolCore.getFolderResource(project, CobolCore.getBuildIntermediateFolder(project));
    if (resource != null) {
      key = ESC_INTERMEDIATE_DIR.substring(1, ESC_INTERMEDIATE_DIR.length() - 1);
      list.add(key + "=" + resource.getLocation().toOSString());
    }

    // Obtain the composite COPYLIB paths.
    String extendedCopylibs = "";
    IProject[] referenced = null;
    try {
      // A failure is logged and treated like having no referenced projects.
      referenced = project.getReferencedProjects();
    } catch (CoreException e) {
      CobolCore.log(e);
    }
    // Without references, COPYLIBS is the project's own copylib folder. Otherwise the own folder
    // comes first, followed by each referenced COBOL project's folder: own "/w/a/copy" with
    // referenced "/w/b/copy" on Unix gives "/w/a/copy:/w/b/copy". When the own folder does not
    // resolve, no COPYLIBS entry is added.
    if (referenced == null || referenced.length == 0) {
      resource = CobolCore.getFolderResource(project, CobolCore.getCopylibFolder(project));
      if (resource != null) {
        key = ESC_COPYLIB_DIRS.substring(1, ESC_COPYLIB_DIRS.length() - 1);
        list.add(key + "=" + resource.getLocation().toOSString());
      }
    } else {
      if (referenced != null) {
        resource = CobolCore.getFolderResource(project, CobolCore.getCopylibFolder(project));
        if (resource != null) {
          extendedCopylibs = extendedCopylibs + resource.getLocation().toOSString();
          
          int length = referenced.length;
          for (int i = 0; i < length; i++) {
            IProject otherProject = referenced[i];
            // Self-references and projects that are not COBOL projects are skipped.
            if (otherProject == project || !CobolCore.isCobolProject(otherProject)) {
              continue;
            }
            resource = CobolCore.getFolderResource(otherProject, CobolCore.getCopylibFolder(otherProject));
            if (resource != null) {
              extendedCopylibs = extendedCopylibs + File.pathSeparatorChar + resource.getLocation().toOSString();
            }
          }

          key = ESC_COPYLIB_DIRS.substring(1, ESC_COPYLIB_DIRS.length() - 1);
          list.add(key + "=" + extendedCopylibs);
        }
      }
    }

    // Obtain the composite RESOURCES paths.
    String extendedResrcs = "";
    // RESRCS is built the same way as COPYLIBS, from resources folders.
    if (referenced == null || referenced.length == 0) {
      resource = CobolCore.getFolderResource(project, CobolCore.getResourcesFolder(project));
      if (resource != null) {
        key = ESC_RESOURCES_DIRS.substring(1, ESC_RESOURCES_DIRS.length() - 1);
        list.add(key + "=" + resource.getLocation().toOSString());
      }
    } else {
      if (referenced != null) {
        resource = CobolCore.getFolderResource(project, CobolCore.getResourcesFolder(project));
        if (resource != null) {
          extendedResrcs = extendedResrcs + resource.getLocation().toOSString();
          
          int length = referenced.length;
          for (int i = 0; i < length; i++) {
            IProject otherProject = referenced[i];
            if (otherProject == project || !CobolCore.isCobolProject(otherProject)) {
              continue;
            }
            resource = CobolCore.getFolderResource(otherProject, CobolCore.getResourcesFolder(otherProject));
            if (resource != null) {
              extendedResrcs = extendedResrcs + File.pathSeparatorChar + resource.getLocation().toOSString();
            }
          }

          key = ESC_RESOURCES_DIRS.substring(1, ESC_RESOURCES_DIRS.length() - 1);
          list.add(key + "=" + extendedResrcs);
        }
      }
    }

    // CLASSPATH and PATH from the process environment are passed through when they are set.
    if (System.getenv("CLASSPATH") != null) {
      key = "CLASSPATH";
      list.add(key + "=" + System.getenv("CLASSPATH"));
    }
    if (System.getenv("PATH") != null) {
      key = "PATH";
      list.add(key + "=" + System.getenv("PATH"));
    }
    
    // Collects the location of every workspace project with the COBOL nature, reading a closed
    // project's nature from its .project description. '/' is turned into the platform separator
    // and each location is followed by ";" on every platform. The WKSPPATHS entry is added even
    // when empty, so the list below is never empty.
    IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
    String workspacePaths = "";
    for (int i=0; i < projects.length; i++) {
      try {
        if (projects[i].isOpen()) {
          if (projects[i].hasNature(CobolCore.NATURE_ID)) {
            workspacePaths = workspacePaths + projects[i].getLocation().toString().replace('/', File.separatorChar) + ";";
          }
        } else {
          IPath additionalPath = projects[i].getLocation();
          if (ResourcesPlugin.getWorkspace().loadProjectDescription(additionalPath.append(".project")).hasNature(CobolCore.NATURE_ID)) {
            workspacePaths = workspacePaths + projects[i].getLocation().toString().replace('/', File.separatorChar) + ";";
          }
        }
      } catch (CoreException e) {
        // A failure on one project leaves that project out and continues with the next.
        e.printStackTrace();
      }
    }
    key = "WKSPPATHS";
    list.add(key + "=" + workspacePaths);

    if (list.isEmpty()) {
      return null;
    }
    return (String[])list.toArray(new String[list.size()]);
  }
  
  /**
   * First replaces "@" with the value. Without absolute paths, or without an existing project, it
   * stops there and every directory escape stays literal. Otherwise each escape whose folder
   * resolves is replaced by its OS location, and escapes whose folder does not resolve stay
   * literal. Because "@" is replaced first, escapes inside the value itself are expanded too.
   */
  private static String getParameter(IProject project, String paramDesc, String value, boolean getAbsolutePath)
  {
    if (CobolCore.debugMode) CobolCore.debug(PGM + ".getParameter(): project=" + project + ". parameterDesc=" + paramDesc + ". value=" + value + ". substitutePaths=" + getAbsolutePath + ".");

    if (paramDesc == null) {
      return null;
    }
    
    String paramStr = paramDesc;
    paramStr = getParameterDesc(paramStr, value, ESC_VALUE);
    if (!getAbsolutePath || project == null || !project.exists()) {
      return paramStr;
    }
    
    if (CobolCore.debugMode) CobolCore.debug(PGM + ".getParameter(): parameterDesc=" + paramStr);

    // Expand the resource escape parameters to the absolute paths
    IResource resource;
    String paramValue;
    
    resource = CobolCore.getFolderResource(project, CobolCore.getListingFolder(project));
    if (resource != null) {
      paramValue = resource.getLocation().toOSString();
      paramStr = getParameterDesc(paramStr, paramValue, ESC_LISTING_DIR);
    }
    
    resource = CobolCore.getFolderResource(project, CobolCore.getCopylibFolder(project));
    if (resource != null) {
      paramValue = resource.getLocation().toOSString();
      paramStr = getParameterDesc(paramStr, paramValue, ESC_COPYLIB_DIR);
    }

    resource = CobolCore.getFolderResource(project, CobolCore.getResourcesFolder(project));
    if (resource != null) {
      paramValue = resource.getLocation().toOSString();
      paramStr = getParameterDesc(paramStr, paramValue, ESC_RESOURCES_DIR);
    }

    resource = CobolCore.getFolderResource(project, CobolCore.getWorkingDirFolder(project));
    if (resource != null) {
      paramValue = resource.getLocation().toOSString();
      paramStr = getParameterDesc(paramStr, paramValue, ESC_WORK_DIR);
    }
    
    resource = project;
    if (resource != null) {
      paramValue = resource.getLocation().toOSString();
      paramStr = getParameterDesc(paramStr, paramValue, ESC_PROJECT_DIR);
    }
    
    if (resource != null) {
      paramValue = project.getWorkspace().getRoot().getLocation().toOSString();
      paramStr = getParameterDesc(paramStr, paramValue, ESC_WORKSPACE_DIR);
    }

    resource = CobolCore.getFolderResource(project, CobolCore.getCobolSourceFolder(project));
    if (resource != null) {
      paramValue = resource.getLocation().toOSString();
      paramStr = getParameterDesc(paramStr, paramValue, ESC_CBLSRC_DIR);
    }

    resource = CobolCore.getFolderResource(project, CobolCore.getJavaSourceFolder(project));
    if (resource != null) {
      paramValue = resource.getLocation().toOSString();
      paramStr = getParameterDesc(paramStr, paramValue, ESC_JAVASRC_DIR);
    }

    resource = CobolCore.getFolderResource(project, CobolCore.getBuildIntermediateFolder(project));
    if (resource != null) {
      paramValue = resource.getLocation().toOSString();
      paramStr = getParameterDesc(paramStr, paramValue, ESC_INTERMEDIATE_DIR);
    }
    
    // Expand the quote for paths with spaces.
    paramValue = "";
    // A description such as "%QUOTE%%CBLSRC%%QUOTE%" is wrapped in quotes only when paths may
    // contain spaces.
    if (CobolCore.spacesAllowedInPath()) {
      paramValue = "\"";
    }
    paramStr = getParameterDesc(paramStr, paramValue, ESC_QUOTE);
    
    // Get the composite COPYLIB paths.
    paramValue = "";
    IProject[] referenced = null;
    try {
      referenced = project.getReferencedProjects();
    } catch (CoreException e) {
      CobolCore.log(e);
    }
    // COPYLIBS is built here the same way as in getEclipseEnv, but the result is put into the
    // description.
    if (referenced == null || referenced.length == 0) {
      resource = CobolCore.getFolderResource(project, CobolCore.getCopylibFolder(project));
      if (resource != null) {
        paramValue = resource.getLocation().toOSString();
        paramStr = getParameterDesc(paramStr, paramValue, ESC_COPYLIB_DIRS);
      }
    } else {
      if (referenced != null) {
        resource = CobolCore.getFolderResource(project, CobolCore.getCopylibFolder(project));
        if (resource != null) {
          paramValue = paramValue + resource.getLocation().toOSString();
          
          int length = referenced.length;
          for (int i = 0; i < length; i++) {
            IProject otherProject = referenced[i];
            if (otherProject == project || !CobolCore.isCobolProject(otherProject)) {
              continue;
            }
            resource = CobolCore.getFolderResource(otherProject, CobolCore.getCopylibFolder(otherProject));
            if (resource != null) {
              paramValue = paramValue + File.pathSeparatorChar + resource.getLocation().toOSString();
            }
          }

          paramStr = getParameterDesc(paramStr, paramValue, ESC_COPYLIB_DIRS);
        }
      }
    }

    // Get the composite RESOURCES paths.
    paramValue = "";
    // RESRCS is put into the description the same way, from resources folders.
    if (referenced == null || referenced.length == 0) {
      resource = CobolCore.getFolderResource(project, CobolCore.getResourcesFolder(project));
      if (resource != null) {
        paramValue = resource.getLocation().toOSString();
        paramStr = getParameterDesc(paramStr, paramValue, ESC_RESOURCES_DIRS);
      }
    } else {
      if (referenced != null) {
        resource = CobolCore.getFolderResource(project, CobolCore.getResourcesFolder(project));
        if (resource != null) {
          paramValue = paramValue + resource.getLocation().toOSString();
          
          int length = referenced.length;
          for (int i = 0; i < length; i++) {
            IProject otherProject = referenced[i];
            if (otherProject == project || !CobolCore.isCobolProject(otherProject)) {
              continue;
            }
            resource = CobolCore.getFolderResource(otherProject, CobolCore.getResourcesFolder(otherProject));
            if (resource != null) {
              paramValue = paramValue + File.pathSeparatorChar + resource.getLocation().toOSString();
            }
          }

          paramStr = getParameterDesc(paramStr, paramValue, ESC_RESOURCES_DIRS);
        }
      }
    }
    
    return paramStr;
  }
  
  /**
   * Determine the key corresponding to the selected item from the value list specification.
   * 
   * @param selectedItem as displayed
   * @param categoryIndex of the category containing the option
   * @param optionIndex of the option in the category
   * @return the "value" as used in compilation option string.
   */
  public String getValueFromValueList(String selectedItem, int categoryIndex, int optionIndex)
  {
    String[] valueList = getOptionValueList(categoryIndex, optionIndex);
    if (valueList == null) {
      return null;
    }
    
    int index = 0;
    String pair;
    String key = null;
    String option = null;
    for (int i = 0; i < valueList.length; i++) {
      pair = valueList[i];
      if (pair == null) {
        continue;
      }
      index = pair.indexOf('=');
      if (index < 0) {
        continue;
      }
      try {
        key = pair.substring(index + 1).trim();
        option = pair.substring(0, index).trim();
      } catch (Exception e) {
        continue;
      }
      if (option.equalsIgnoreCase(selectedItem)) {
        return key;
      }
    }
    return null;
  }

  /**
   * Determine the label corresponding to the key from the value list specification.
   * 
   * @param option actual key specified in properties: parameter expected from external apps.
   * @param categoryIndex of the category containing the option
   * @param optionIndex of the option in the category
   * @return the item displayed in local language.
   */
  public String getLabelFromValueList(String option, int categoryIndex, int optionIndex)
  {
    String[] valueList = getOptionValueList(categoryIndex, optionIndex);
    if (valueList == null) {
      return null;
    }

    int index = 0;
    String pair;
    String key = null;
    for (int i = 0; i < valueList.length; i++) {
      pair = valueList[i];
      if (pair == null) {
        continue;
      }
      index = pair.indexOf('=');
      if (index < 0) {
        continue;
      }
      try {
        key = pair.substring(index + 1).trim();
      } catch (Exception e) {
        continue;
      }
      if (key.equalsIgnoreCase(option)) {
        return pair.substring(0, index).trim();
      }
    }
    return null;
  }

  /**
   * Copies each enabled option's value, and then the additional parameters, from the project
   * straight into the configuration, with no use_global redirection. Absent or NULL_VALUE entries
   * are written as null. Disabled options are not written, so whatever the configuration already
   * holds for them stays.
   */
  public void copySettings(IProject project, ILaunchConfigurationWorkingCopy config)
  {
    // Copy the project values into the configuration.
    String value;
    String valueKey;
    
    String[] categories = getCategories();
    if (categories == null) {
      return;
    }
    int len = categories.length;
    for (int i=0; i < len; i++) {
      String category = categories[i];
      String[] options = getOptions(i);
      if (options == null) {
        continue;
      }
      for (String option : options) {
        if (!isOptionEnabled(category, option)) {
          continue;
        }
        valueKey = getResourceOptionType() + "." + category + "." + option + "."  + PROPERTY_VALUE;
        // Acquire the project values; NULL_VALUE is treated as unset.
        value = ResourceOptions.getPersistentProperty(project, valueKey);
        // equalsIgnoreCase returns false for null, so an absent value also takes the path to
        // setPersistentProperty as null.
        if (value == ResourceOptions.NULL_VALUE || ResourceOptions.NULL_VALUE.equalsIgnoreCase(value)) {
          value = null;
        }
        // Set the configuration values.
        try {
          setPersistentProperty(config, valueKey, value);
        } catch (CoreException e) {
          CobolCore.log(e);
        }
      }
    }
    
    // Miscellaneous parameters.
    valueKey = getResourceOptionType() + "." + ADDITIONAL_PARAMS;
    value = ResourceOptions.getPersistentProperty(project, valueKey);
    if (value == ResourceOptions.NULL_VALUE || ResourceOptions.NULL_VALUE.equalsIgnoreCase(value)) {
      value = null;
    }
    try {
      setPersistentProperty(config, valueKey, value);
    } catch (CoreException e) {
      CobolCore.log(e);
    }    
  }
  
  /** 
   * Retrieves the parameters as currently specified.
   * 
   * @param releaseProject
   * @param config
   * @param setCapture
   * 
   */
  public String getParameters(IProject releaseProject, ILaunchConfiguration config, Hashtable<Object, Object> setCapture)
  {
    return getParameters(config, releaseProject, null, setCapture, true);
  }
  
  /** 
   * Retrieves the parameters as currently specified.
   * 
   * @param releaseProject
   * @param project
   * @param setCapture
   * 
   */
  public String getParameters(IProject releaseProject, IResource project, Hashtable<Object, Object> setCapture)
  {
    return getParameters(null, releaseProject, project, setCapture, true);
  }

  /** 
   * Retrieves the parameters as currently specified.
   * 
   * @param releaseProject
   * @param config
   * @param setCapture
   * @param getAbsolutePaths
   * 
   */
  public String getParameters(IProject releaseProject, ILaunchConfiguration config, Hashtable<Object, Object> setCapture, boolean getAbsolutePaths)
  {
    return getParameters(config, releaseProject, null, setCapture, getAbsolutePaths);
  }

  /** 
   * Retrieves the parameters as currently specified.
   * 
   * @param releaseResource
   * @param project
   * @param setCapture
   * @param getAbsolutePaths
   * 
   */
  public String getParameters(IProject releaseResource, IResource project, Hashtable<Object, Object> setCapture, boolean getAbsolutePaths)
  {
    return getParameters(null, releaseResource, project, setCapture, getAbsolutePaths);
  }
  
  /**
   * Retrieves the parameters as currently specified.
   * 
   * @param config containing related setting.  Can be null.
   * @param releaseResource configured for this option.
   * @param project having override parameters.
   * @return parameters as specified.
   */
  public String getParameters(ILaunchConfiguration config, IProject releaseResource, IResource project, Hashtable<Object, Object> setCapture, boolean getAbsolutePaths)
  {
    // Either the configuration or the project must exist.  If the project does not exist,
    // then all values are global -- i.e. the configuration is expected.
    if (config == null && project == null) {
      project = releaseResource;
    }

    // If useGlobals is true: then the global settings are used - i.e. from the relResource.
    boolean useGlobals = false;
    if (!(project instanceof IProject)) {
      String globalKey = getResourceOptionType() + "." + USE_GLOBAL_SETTING;
      
      // Acquire captured values as specified.
      String globalValueStr = null;
      if (setCapture != null) {
        globalValueStr = (String)setCapture.get(globalKey);
      }
      if (globalValueStr == null) {
        if (config != null) {
          globalValueStr = getPersistentProperty(config, globalKey);
        } else {  
          // With no configuration, the flag is read from the resource itself; only the capture
          // table can supply it first.
          globalValueStr = getPersistentProperty(project, globalKey);
        }
      }

      // An absent flag, or one stored as NULL_VALUE, means the global settings apply.
      if (globalValueStr == null) {  // not yet set?
        useGlobals = true;
      } else if (globalValueStr == ResourceOptions.NULL_VALUE || NULL_VALUE.equalsIgnoreCase(globalValueStr)) {
        useGlobals = true;
      } else {
        try {
          useGlobals = Boolean.valueOf(globalValueStr).booleanValue();
        } catch (Exception e) {
          useGlobals = true;
        }
      }
      
      if (useGlobals) {
        project = releaseResource;  // indicates that a global is used
        setCapture = null;          // global set should not be used.
      }
    }
    
    // Reached only when no configuration was given and both resources are null.
    if (project == null && config == null) { // something must exist.
      return null;
    }
    
    String paramStr = "";

    // Retrieve the specified values as defined in the tabs
    String[] categories = getCategories();
    if (categories == null) {
      return null;
    }
    int len = categories.length;
    for (int i=0; i < len; i++) {
      String category = categories[i];
      String[] options = getOptions(i);
      if (options == null) {
        continue;
      }
      for (String option : options) {
        if (!isOptionEnabled(category, option)) {
          continue;
        }
        String valueKey = getResourceOptionType() + "." + category + "." + option + "."  + PROPERTY_VALUE; 
        
        // Acquire captured values as specified.
        String value = null;
        if (setCapture != null) {
          value = (String)setCapture.get(valueKey);
        }

        // Once globals are in use the configuration is skipped and the value comes from the
        // release resource.
        if (value == null) {
          // If existent, get the value from the configuration itself.
          if (config != null && !useGlobals) {
            value = getPersistentProperty(config, valueKey);
          } else {
            // The current value is in the project configuration
            value = getPersistentProperty(project, valueKey);
          }
        }
        
        if (value == ResourceOptions.NULL_VALUE || ResourceOptions.NULL_VALUE.equalsIgnoreCase(value)) {
          value = null;  // do not add to the command line.
        }
 
        // Check whether the value is to be added.
        String defaultStr = getOptionDefaultValue(category, option);
        // Blank values add nothing. A value equal to the default, compared without case, is also
        // left out, so only settings that differ reach the command line.
        if (value != null && (value.trim().length() != 0)) {
          // Skip values equal to the default.
          if (defaultStr != null && defaultStr.equalsIgnoreCase(value))
            continue;
    
          String paramDesc = getOptionParameterDescription(category, option);
          String valueType = getOptionType(category, option);
          boolean isMultiple = false;
          if (isOptionOfPrefixType(valueType, TYPE_PREFIX_LIMITED_REPEATABLE) || isOptionOfPrefixType(valueType, TYPE_PREFIX_REPEATABLE)) {
            isMultiple = true;
          }                
          
          // With type "REPEATABLE TEXT", description "-I@" and value "a, b", each item is expanded
          // on its own and the result is "-Ia -Ib ". A value that starts with a comma is not
          // split, because indexOf(',') must be greater than zero.
          if (isMultiple && (value != null && (value.indexOf(',') > 0)) ) {  // comma delimited.
            String[] multiParams = getStringArrayFromValue(value);
            if (multiParams != null) {
              int len2 = multiParams.length;
              String multiParam;
              for (int j = 0; j < len2; j++) {
                multiParam = multiParams[j];
                // Expansion always uses releaseResource, so directory escapes resolve against the
                // release project even when values came from another resource.
                multiParam = getParameter(releaseResource, paramDesc, multiParam, getAbsolutePaths);
                paramStr = paramStr + multiParam + " ";
              }
            }
          } else { // just set the property
            value = getParameter(releaseResource, paramDesc, value, getAbsolutePaths);
            paramStr = paramStr + value + " ";
          }
        }
      }
    }    
    
    // Miscellaneous parameters.
    String valueKey = getResourceOptionType() + "." + ADDITIONAL_PARAMS;

    // Acquire captured values as specified.
    String value = null;
    if (setCapture != null) {
      value = (String)setCapture.get(valueKey);
    }
    if (value == null) {
      if (config != null && !useGlobals) {
        value = getPersistentProperty(config, valueKey);
      } else {
        // If eclipse project, then settings could reside in project itself.
        value = getPersistentProperty(project, valueKey);
      }
    }
    
    if (value == ResourceOptions.NULL_VALUE || ResourceOptions.NULL_VALUE.equalsIgnoreCase(value)) {
      value = null;
    }    
    if (value != null && value.length() > 0) {
      // The additional parameters are used as a parameter description with an empty value, so any
      // "@" is removed and directory escapes are expanded.
      paramStr = paramStr + getParameter(releaseResource, value, "", getAbsolutePaths);
    }
    
    // Trimming removes the space that follows the last parameter.
    return paramStr.trim();
  }

  /**
   * Retrieve the values as currently configured in the property files.
   * 
   * @param releaseProject
   * @param param
   * @return parameter string
   */
  public String getParameters(IProject releaseProject, IResource param)
  {
    // Passes no capture table, and absolute paths are expanded.
    return getParameters(releaseProject, param, null);
  }

  /**
   * Retrieve the values as currently configured in the property files.
   * 
   * @param release
   * @param config
   * @return parameters
   */
  public String getParameters(IProject release, ILaunchConfiguration config)
  {
    return getParameters(release, config, null);
  }

  /**
   * Set the initial values for each of the parameters.
   * 
   * @param resource to set including config parameters.
   */
  public void setInitialValues(IResource resource)
  {
    String[] categories = getCategories();
    if (categories == null) {
      return;
    }

    int len = categories.length;
    for (int i=0; i < len; i++) {
      String category = categories[i];
      String[] options = getOptions(i);
      if (options == null) {
        continue;
      }
      for (String option : options) {
        String initValue = getOptionInitialValue(category, option);
        if (initValue == null) {
          continue;
        }
        
        String valueKey = getResourceOptionType() + "." + category + "." + option + "."  + PROPERTY_VALUE;
        // Set the value as indicated
        try {
          setPersistentProperty(resource, valueKey, initValue);
        } catch (CoreException e) {
          CobolCore.log(e);
        }
      }
    }
  }

  /**
   * Transform the parameter string into the array of parameters.  Parameter corresponds to
   * the parameter entered on the command line.  Double quotes are kept.
   * 
   * @param params
   * @return null if no parameters present.
   */
  public static String[] getParameterArrayFromParameterString(String params)
  {
    if (params == null) {
      return null;
    }

    Vector vect = new Vector();
    params = params.trim();
    // With returnDelims true each space and quote comes back as its own one-character token. A
    // one-character content token such as "x" fails both checks and is appended below.
    StringTokenizer tok = new StringTokenizer(params, " \"", true);

    boolean inQuote = false;
    String tokenVal;
    String parm;
    
    parm = "";
    while (tok.hasMoreElements()) {
      tokenVal = (String)tok.nextElement();
      
      if (tokenVal.length() == 1) {
        char c = tokenVal.charAt(0);
        if (c == ' ') {
          if (inQuote) {
            parm = parm + c;
            continue;
          }
          
          if (parm.length() > 0) {
            vect.addElement(parm);
          }
          parm = "";    // next parameter
          continue;
        }
        
        if (c == '"') {
          if (inQuote) {
            inQuote = false;
            parm = parm + c;
            continue;
          }
          inQuote = true;
          parm = parm + c;
          continue;
        }
      }
      
      // must be the contents
      parm = parm + tokenVal;
    }
    if (parm.trim().length() > 0)
      vect.addElement(parm);  // don't add if only white space

    int len = vect.size();
    if (len == 0) {
      return null;
    }

    String[] s = new String[len];
    vect.copyInto(s);
    return s;

  }
  
  /**
   * The directory that holds the option property files. The constructor calls this before the
   * subclass constructor body runs.
   */
  protected abstract String getOptionsLocation();
  /**
   * Base file name without ".properties"; getOptionsProperties appends the "_lang" and
   * "_lang_region" suffixes and the extension.
   */
  protected abstract String getOptionsFilename();

  /**
   * The first segment of every stored value qualifier and of the use_global and additional keys,
   * which keeps the stores of different subclasses apart on the same resource or configuration.
   */
  public abstract String getResourceOptionType();
}
