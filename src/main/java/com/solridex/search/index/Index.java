package com.solridex.search.index;

import com.solridex.search.product.ProductImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.MMapDirectory;
import org.apache.lucene.store.NIOFSDirectory;

public class Index {
  
  private static final Log log = LogFactory.getLog(Index.class);
  
  static boolean bWindows = System.getProperty("os.name").startsWith("Windows");
  /**
   * Used as the read chunk size for every opensearch directory; Integer.MAX_VALUE means reads are
   * not split into chunks.
   */
  static int CHUNK_FOR_JVM_BUG_6478546 = Integer.MAX_VALUE;
  
  /**
   * Do not add the text/string contents of a file in the index.
   */
  public static final int OMIT_CONTENTS_FROM_INDEX = 1;
  public static final int ADD_ESCAPE = 1;
  public static final int ADD_QUOTES = 1 << 1;
  public static final int CLOSE_SEARCH =1<<2;
  public static String OPENSEARCH_FILES;
  public static final int OPENSEARCH_INDEX_TYPE = 1;
  public static final int GENERAL_INDEX_TYPE = 2;
  public static final int PRODUCT_INDEX_TYPE = 3;
  public static final int OPENSEARCH=1;
  public static int[] OSI_INDEX;
  static String[] osiDirName;
  static File[] osiFile;
  static FSDirectory[] osiDirectory;
  
  static int NUM_PRESET_INDEX;
  private static int MAX_ID;
  /**
   * Ids index this array directly: slot 0 is never used, and in the codesearch layout slot 1 is
   * the opensearch index. Ids are handed out from nextIndex and never reused; MAX_ID is the first
   * size of the array, which makeEntry doubles when it is full.
   */
  static IndexEntry[] index;
  /**
   * Keyed by index path as given; getIndexByPath trims its key.
   */
  private static Map<String, IndexEntry> indexMap = new TreeMap<String, IndexEntry>();
  static int nextIndex;

  static {
    // Cfg.PRODUCT picks the layout: one preset slot and room for 500 ids, or two preset slots and
    // room for 200.
    if(Cfg.PRODUCT){
      initWithoutCodesearch();
    } else {
      initWithCodesearch();
    } 
  }
  
  static void initWithoutCodesearch() {
    NUM_PRESET_INDEX = 1;
    MAX_ID=500;
    index=new IndexEntry[MAX_ID];
    index[0]=null;
    nextIndex=1;
  }
  
  static void initWithCodesearch() {
    OPENSEARCH_FILES = System.getProperty("derby.system.home");
    NUM_PRESET_INDEX = 2;
    MAX_ID = 200;
    index = new IndexEntry[MAX_ID];
    index[0] = null;
    index[OPENSEARCH] = new IndexEntry(OPENSEARCH, Cfg.OPENSEARCH_INDEX, OPENSEARCH_FILES);
    indexMap.put(Cfg.OPENSEARCH_INDEX, index[OPENSEARCH]);
    String[] palIndex;
    try {
      palIndex = getFileListing(new File(Cfg.OPENSEARCH_INDEX));
    } catch (Exception e) {
      throw new RuntimeException("Failed obtaining opensearch index directories: " + e);
    }
    // Opensearch subdirectories get ids starting at 2, right after the preset slots.
    nextIndex = 2;
    OSI_INDEX = makeEntry(palIndex, OPENSEARCH_FILES);
    // Matches the value makeEntry already left. For example, 3 subdirectories take ids 2 to 4, and
    // nextIndex becomes 5.
    nextIndex = OSI_INDEX.length + NUM_PRESET_INDEX;

  }
  
  private Index() {}

  public static int[] getOpenSearchIndexes() {
    return OSI_INDEX;
  }
    
  /*
   * Recursively walks a directory tree, keeps the directories with numeric names (sorted
   * using File.compareTo), sets up the opensearch directory arrays for them and returns their paths.
   * 
   * @param rootDir is a valid directory, which can be read.
   */
  public static String[] getFileListing(File rootDir)throws FileNotFoundException, IOException {
    List<File> result = getFileListingUnSorted(rootDir);
    Collections.sort(result);

    Iterator<File> it = result.iterator();
    while (it.hasNext()) {
      File file = it.next();
      try {
        // Only directories whose whole name parses as an int are kept; the parsed value is
        // discarded.
        Integer.parseInt(file.getName());
      } catch (NumberFormatException nfe) {
        it.remove();
      }
    }

    String[] indexDir = new String[result.size()];
    osiDirName = new String[result.size()];
    osiFile = new File[result.size()];
    osiDirectory = new FSDirectory[result.size()];
    int i=0;
    for (File f : result) {
      String s = f.getPath();
      indexDir[i] = s;
      osiDirName[i] = s;
      osiFile[i] = new File(s);
      // Windows uses memory-mapped directories; other systems use NIO directories.
      osiDirectory[i] = bWindows ? new MMapDirectory(osiFile[i]) : new NIOFSDirectory(osiFile[i]);
      // read chunk size set because of JVM bug 6478546
      osiDirectory[i].setReadChunkSize(CHUNK_FOR_JVM_BUG_6478546); 
      i++;
    }
    return indexDir;
  }

  static List<File> getFileListingUnSorted(File startDir) throws FileNotFoundException {

    List<File> result = new ArrayList<File>();
    // Returns only the directories below startDir, recursively.
    File[] filesAndDirs = startDir.listFiles();
    // A directory that cannot be listed, such as an unreadable one or a broken link, adds nothing.
    if (filesAndDirs == null) return result;
    List<File> filesDirs = Arrays.asList(filesAndDirs);
    for (File file : filesDirs) {
      // Anything that is not a plain file is treated as a directory and searched further.
      if (!file.isFile()) {// recursive call!
        result.add(file); // add the directory
        List<File> deeperList = getFileListingUnSorted(file);
        result.addAll(deeperList);
      }
    }
    return result;
  }
  
  static boolean isCreateLock(int id) {
    return index[id].isCreateLock();
  }
  
  static void releaseLock(int id, int type) {
    // Only update and create locks register a LuceneIndex on the entry, so only they clear it.
    if (type != SEARCH) {
      index[id].setLuc(null);
    }
    index[id].releaseLock(type);    
  }
  
  static String[] getIndexDirs() {
    ArrayList<String> ar = new ArrayList<String>();
    for (int i = 1; i < nextIndex; i++) {
      if (index[i] != null) {
        ar.add(index[i].getIndexDir() + " indexing " + index[i].getFilesDir());
      }
    }
    return ar.toArray(new String[ar.size()]);
  }
  
  static String getIndexDirById(int id) {
    return index[id].getIndexDir();
  }
    
  static boolean interrupt(int id) {
    LuceneIndex luc;
    if ((luc = index[id].getLuc()) != null) {
      luc.setInterrupt(true);
      return true;
    }
    return false;
  }
  
  public static int getIndexByPath(String indexDir) throws Exception {
    return getIndexByPath(indexDir, null);
  }
  
  static int getIndexByPath(String indexDir, String filesDir) throws Exception {
    indexDir=indexDir.trim();
    IndexEntry ent=indexMap.get(indexDir);
    int id;
    if (ent == null) {
      File f = new File(indexDir);
      if (!f.isDirectory()) {
        throw new Exception(indexDir + " is not a directory");
      }
      if (filesDir != null) {
        filesDir = filesDir.trim();
        f = new File(filesDir);
        if (!f.isDirectory()) {
          throw new Exception(filesDir + " is not a directory");
        }
      }
      id = makeEntry(indexDir, filesDir);
    } else {
      id = ent.getId();      
      // Only id 1, the opensearch entry, has its files directory replaced on reuse. Other known
      // entries ignore filesDir.
      if (id == 1 && filesDir != null) {
        ent.setFilesDir(filesDir);
      }      
    }
    return id;
  }
  
  /**
   * Synchronized so nextIndex and indexMap change together. Ids go up by one per call.
   */
  static synchronized int makeEntry(String indexDir, String filesDir) {
    if (nextIndex == index.length) index = Arrays.copyOf(index, 2 * index.length);
    IndexEntry ent=new IndexEntry(nextIndex, indexDir, filesDir);
    indexMap.put(indexDir, index[nextIndex++] = ent);
    return ent.getId();
  }

  static synchronized int[] makeEntry(String[] indexDir, String filesDir) {
    int[] entId = new int[indexDir.length];
    for (int i=0;i<entId.length;i++) {
      entId[i]=makeEntry(indexDir[i], filesDir);
    }
    return entId;
  }
  
  
  public static final int SEARCH=1;
  public static final int UPDATE=2;
  public static final int CREATE=3;
  static final String[] typeName={"not used", "search", "update", "create"};
  static final int UPDATE_MULT=4096;
  
  static void setOptions(int id, int options) {
    index[id].getLuc().setOmitContents(Util.check4biton(options, OMIT_CONTENTS_FROM_INDEX));
  }
  
  static LuceneIndex obtain(int id, int lockType, int indexType) throws Exception {
  
    // The lock is taken before building the index object. An unknown type releases it again, and
    // so does an exception from a constructor below.
    if (!index[id].getLock(lockType)) { //Get the lock on the index
      throw new Exception("The index "+index[id].getIndexDir()+" is unavailable for "+typeName[lockType]);
    }
    
    LuceneIndex luc;
    
    try {
      switch (indexType) {
        case OPENSEARCH_INDEX_TYPE:
          luc = new OpenSearchIndex(Cfg.OPENSEARCH_INDEX, OPENSEARCH_FILES);         
          break;
        case GENERAL_INDEX_TYPE:
          luc = new LuceneIndex(index[id].getIndexDir(), index[id].getFilesDir());
          break;
        case PRODUCT_INDEX_TYPE:
          luc = new com.solridex.search.product.ProductImpl(index[id].getIndexDir(), index[id].getFilesDir());
          break;
        default:
          index[id].releaseLock(lockType);
          throw new Exception("Index.obtain: Unknown index type: "+indexType);
      }
    } catch (RuntimeException ex) {
      index[id].releaseLock(lockType);
      throw ex;
    }
       
    luc.setId(id);
    // Search locks are shared and not tracked here; only writers are recorded so that interrupt
    // can reach them.
    if (lockType != SEARCH) {
      index[id].setLuc(luc);
    }
    return luc;
  }
 
  private static long baseProfileTime;
  private static long lastProfileTime;
  public static final void initTime() {
    baseProfileTime=lastProfileTime=System.currentTimeMillis();
  }
  // Profiling output is disabled; always returns 0.
  public static long elapsed(String s) {
    long rtn=0;
    return rtn;
  }
}
