package com.solridex.search.index;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Singleton holding the properties that determine if a file is a source file or not
 * 
 *
 */
public class CodesearchProperties {
  
  private static final Log log = LogFactory.getLog(CodesearchProperties.class);
  
  /**
   * Whether the vNext code base is present (or forced by the codesearch.force7 property)
   */
  public static boolean IS_VNEXT;
  public static final boolean IS_WINDOWS;
  
  /**
   * Error given when any other exception is encountered
   */
  public static final String GENERAL_ERROR = "400";
  /**
   * Error given when there is a NoIndexException
   */
  public static final String NO_INDEX_ERROR = "401";
  
  /**
   * Property for extensions that are excluded. Each one is removed from the
   * source list, or from the binary list if it was not on the source list.
   * If not present, the default values used are class,gif,jpg.
   * 
   * Value : comma-separated list of extensions.
   */
  public static final String INDEX_EXCLUDE_LIST = "indexExcludeList";
  
  /**
   * Property for extensions that are added to the default list of source
   * file extensions.
   * Value : comma-separated list of extensions.
   */
  public static final String INDEX_SRC_LIST = "indexSrcList";
  
  /**
   * Property for the list of extensions that must be treated as binary.
   * Value : comma-separated list of extensions.
   * If not present, the default values used are exe,dll,jar,rpm.
   * If specified but empty, the binary list will be empty.
   * 
   */
  public static final String INDEX_BIN_LIST = "indexBinList";
  
  /**
   * Property for the number of bytes to parse via Tika.  
   * The value of this property can be a negative number for unlimited,
   * or any positive number up to 2^31-1.
   * If this property is set but empty, it defaults to 10485760 (10 MB)
   * If this property is not set, it defaults to 0.
   */
  public static final String INDEX_TIKA_PARSE_LEN = "indexTikaParseLen";
  
  /**
   * Property for the time in milliseconds allowed for parsing via Tika.
   * If this property is not set or invalid, it defaults to "10000".
   * Values below 5000 are raised to 5000.
   */
  public static final String INDEX_TIKA_PARSE_TIME = "indexTikaParseTime";
  
  private static CodesearchProperties instance = null; 
  
  /**
   * The source extensions: extensions allowed to be indexed as text files
   */
  private Set<String> srcList = new HashSet<String>();
  private Set<String> binList = new HashSet<String>();  
  /**
   * Excluded extensions. Each one is removed from the source list, or from the
   * binary list if it wasn't on the source list.
   */
  private Set<String> excList = new HashSet<String>();
  private int TIKA_PARSE_LENGTH;
  private long TIKA_PARSE_TIME;
  
  private static final int TIKA_PARSE_LENGTH_DEFAULT = 1024 * 1024 * 10; //10 MB
  //a string because it is used as default for a system property
  private static final String TIKA_PARSE_TIME_DEFAULT = "10000"; //10 secs
  private static final long TIKA_PARSE_TIME_MIN = 5000; //5 secs
  
  /**
   * Default binary list, copied when indexBinList is unset, so exclusions removed from binList
   * leave it whole for later reloads in the same JVM.
   */
  private static final Set<String> EXE_68_DEFAULT = new HashSet<String>(Arrays.asList(new String[]{"exe", "dll", "jar", "rpm"}));
  /**
   * Default exclusion list, used when indexExcludeList is unset. In that case nothing is removed
   * from the source or binary lists.
   */
  private static final Set<String> EXE_610_DEFAULT = new HashSet<String>(Arrays.asList(new String[]{"class", "gif", "jpg"})); 
  
  static {
    // Evaluated once at class load; reading os.name assumes the property is set, as it is on
    // standard JVMs.
    IS_WINDOWS = System.getProperty("os.name").startsWith("Windows");
    
    // Probing for a class by name decides IS_VNEXT without a compile-time dependency on it.
    try {
      ClassLoader ldr = CodesearchProperties.class.getClassLoader();
      //check if we have access to the Scan model to determine if we are on the vNext code base or not
      ldr.loadClass("com.solridex.datamodel.model.pse.Scan");
      IS_VNEXT = true;
    } catch (ClassNotFoundException e) {
      //not on the vNext code base unless forced by property
      IS_VNEXT = "true".equals(System.getProperty("codesearch.force7", "false"));
    }
    // Runs last in the static block, so the lists and Tika limits are filled before any caller can
    // use getInstance.
    getInstance().reload();
  }
  
  /**
   * Lazily creates the single instance. It is synchronized so concurrent first calls cannot build
   * two instances.
   */
  public static synchronized CodesearchProperties getInstance() {
    if (instance == null) {
      instance = new CodesearchProperties();
    }
    return instance;
  }
  
  private CodesearchProperties() {
  }
  
  public static boolean isVnext() {
    return IS_VNEXT;
  }
  
  public boolean hasSourceExtension(String ext) {
    return srcList.contains(ext);
  }
  
  public boolean hasBinaryExtension(String ext) {
    return binList.contains(ext);
  }
  
  public boolean hasExcludedExtension(String ext) {
    return excList.contains(ext);
  }
  
  public String[] getExcludedExtensions() {
    return excList.toArray(new String[excList.size()]);
  }
  
  public int getTikaParseLen() {
    return TIKA_PARSE_LENGTH;
  }
  
  public long getTikaParseTime() {
    return TIKA_PARSE_TIME;
  }
  
  /**
   * Resets the internal extension lists to the values set in the system properties
   * <code>indexSrcList, indexBinList and indexExcludeList</code>. 
   * The default source list is always used; indexSrcList adds to it. Note that
   * indexBinList and indexExcludeList are allowed to be empty.
   */
  public void reload() {
    initSrcList();
    
    String extensions = System.getProperty(INDEX_SRC_LIST); 
    // Only a non-empty property adds entries. Each comma-separated piece is added exactly as
    // written, with no trimming, so "java, py" adds " py".
    if (Util.NVL(extensions).length() != 0) {
      //property is not empty, we split it
      String[] split = extensions.split(",");
      for (String ext : split) {
        srcList.add(ext);
      }      
    }
    
    extensions = System.getProperty(INDEX_BIN_LIST);
    // Three cases: unset uses the defaults, set but empty gives an empty list, and otherwise the
    // list holds exactly the given extensions.
    if (extensions == null) {
      //list does not exist, use the default exe,dll,jar,rpm
      binList = new HashSet<String>(EXE_68_DEFAULT);
    } else if (extensions.length() == 0) {
      //list is set to empty string, we create an empty list
      binList = new HashSet<String>();
    } else {    
      String[] split = extensions.split(",");
      binList = new HashSet<String>(Arrays.asList(split));
    }
    
    
    extensions = System.getProperty(INDEX_EXCLUDE_LIST);
    if (extensions == null) {
      //list does not exist, use the default class,gif,jpg
      excList = EXE_610_DEFAULT;
    } else if (Util.NVL(extensions).length() == 0) {
      //list is set to empty string
      excList = new HashSet<String>();
    } else { 
      //make exc list
      String[] split = extensions.split(",");
      // The exclusion set is rebuilt each time. It never keeps entries from an earlier reload.
      excList = new HashSet<String>(Arrays.asList(split));   
      //handle any exclusions that may be on the bin or src list
      for (String ext : split) {
        // This must run after the source list is rebuilt and the binary list is set; otherwise
        // exclusions would apply to stale lists.
        boolean removed = srcList.remove(ext); 
        //only remove from others if it wasn't removed from src list
        if (!removed) {
          binList.remove(ext);
        }
      }
    }
    
    // Unset gives 0 and empty gives 10485760. A negative value passes through unchanged, meaning
    // unlimited. For example, "-1" gives -1.
    String s = System.getProperty(INDEX_TIKA_PARSE_LEN);
    if (s == null) {
      //No property has been set.
      TIKA_PARSE_LENGTH = 0;
    } else if (Util.NVL(s).length() == 0) {
      //Property is set to the empty string
      TIKA_PARSE_LENGTH = TIKA_PARSE_LENGTH_DEFAULT;
    } else {
      try {
        // The value is parsed as a long so numbers above the int range can be clamped rather than
        // rejected. For example, "3000000000" gives 2147483647.
        long lenLong = Long.parseLong(s);
        if (lenLong > Integer.MAX_VALUE) {
          TIKA_PARSE_LENGTH = Integer.MAX_VALUE;
          log.warn("indexTikaParseLen property is too large, using " + TIKA_PARSE_LENGTH + ". Set property to -1 for unlimited.");
        } else {
          // A value below Integer.MIN_VALUE is raised to it, so it stays negative (unlimited).
          TIKA_PARSE_LENGTH = (int) Math.max(lenLong, Integer.MIN_VALUE);
        }
      } catch (Exception e) {
        TIKA_PARSE_LENGTH = TIKA_PARSE_LENGTH_DEFAULT;
        log.warn("indexTikaParseLen property is invalid, using " + TIKA_PARSE_LENGTH);
      }
    }
    
    try {
      s = System.getProperty(INDEX_TIKA_PARSE_TIME, TIKA_PARSE_TIME_DEFAULT);
      // The result is clamped to at least 5000 ms. For example, "100" gives 5000 and "20000" stays
      // 20000.
      TIKA_PARSE_TIME = Math.max(TIKA_PARSE_TIME_MIN, Long.parseLong(s));
    } catch (NumberFormatException e) {
      TIKA_PARSE_TIME = Long.parseLong(TIKA_PARSE_TIME_DEFAULT);
      log.warn("indexTikaParseTime property is invalid, using " + TIKA_PARSE_TIME_DEFAULT);
    }
    
    log.debug("Binary extensions: " + Arrays.toString(binList.toArray()));
    log.debug("Excluded extensions: " + Arrays.toString(excList.toArray()));
    log.debug("Source extensions: " + Arrays.toString(srcList.toArray()));
    log.debug("Tika parse len: " + TIKA_PARSE_LENGTH + ", tika parse time: " + TIKA_PARSE_TIME);
  }
  
  /**
   * Clears the source list and refills it with the built-in extensions. reload calls this first so
   * additions from indexSrcList do not pile up across reloads.
   */
  void initSrcList() {
    //Reset the source list
    srcList.clear();
    //default list of source file extensions
    srcList.add("cpp");
    srcList.add("c");
    srcList.add("java");
    srcList.add("groovy");
    srcList.add("cxx");
    srcList.add("cc");
    srcList.add("h");
    srcList.add("hpp");
    srcList.add("hxx");
    srcList.add("hh");
    srcList.add("m");
    srcList.add("jsp");
    srcList.add("jsl");
    srcList.add("js");
    srcList.add("ts");
    srcList.add("txt");
    srcList.add("htm");
    srcList.add("html");
    srcList.add("xhtml");
    srcList.add("css");
    srcList.add("properties");
    srcList.add("md");
    srcList.add("xml");
    srcList.add("php");
    srcList.add("ruby");
    srcList.add("rb");
    srcList.add("rbw");
    srcList.add("rbx");
    srcList.add("rhtml");
    srcList.add("vb");
    srcList.add("bas");
    srcList.add("cs");
    srcList.add("inc");
    srcList.add("py");
    srcList.add("as");
    srcList.add("perl");
    srcList.add("prl");
    srcList.add("pl");
    srcList.add("pm");
    srcList.add("tcl");
    srcList.add("tk");
    srcList.add("v");
    srcList.add("vh");
    srcList.add("vhdl");
    srcList.add("vhd");
    
    srcList.add("pas");
    srcList.add("f90");
    srcList.add("f95");
    srcList.add("f03");
    srcList.add("f");
    srcList.add("for");
    srcList.add("f77");
    srcList.add("f08");
    srcList.add("lua");
    srcList.add("scala");
    srcList.add("aspx");
    srcList.add("ascx");
    srcList.add("erl");
    srcList.add("hrl");
    srcList.add("ada");
    srcList.add("adb");
    srcList.add("ads");
    
    srcList.add("sh");
    srcList.add("bash");
    srcList.add("ksh");
    srcList.add("csh");
    srcList.add("tcsh");
    srcList.add("zsh");
    
    srcList.add("go");
    
    srcList.add("fs");
    srcList.add("fsi");
    srcList.add("fsx");
    srcList.add("fsscript");
    
    srcList.add("ml");
    srcList.add("mli");
    
    srcList.add("swift");
  }

}
