package com.solridex.search.product;

import com.solridex.search.analyze.ExeAnalyzer;
import com.solridex.search.analyze.PalStandardAnalyzerV2;
import com.solridex.search.api.Product;
import com.solridex.search.index.Cfg;
import com.solridex.search.index.CodesearchProperties;
import com.solridex.search.index.Index;
import com.solridex.search.index.LuceneIndex;
import com.solridex.search.index.PalStandardAnalyzer;
import com.solridex.search.index.ProductAnalyzer;
import com.solridex.search.index.SearchBean;
import com.solridex.search.index.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.input.NullInputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexNotFoundException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.MMapDirectory;
import org.apache.lucene.store.NIOFSDirectory;

/**
 * Implement Product Indexing
 */
public class ProductImpl extends LuceneIndex implements Product {
	
	// jcl
    private static final Log log = LogFactory.getLog(ProductImpl.class);		

    /** os is windows */
	public static boolean bWindows = System.getProperty("os.name").startsWith("Windows");
	
	/**
	 * Read chunk size for the index directories, see JVM bug 6478546 
	 */
	public static int CHUNK_FOR_JVM_BUG_6478546 = 0;
	static {
		// The static block sets this before any directory is opened.
		CHUNK_FOR_JVM_BUG_6478546 = Integer.MAX_VALUE;
	}
	
	// property to determine index type
	static private Analyzer analyzer;
	
	/**
	 * Create the analyzer
	 */
	static
	{
		// The analyzer is chosen once at class load from Cfg.ANALYZER; an unknown or null value
		// falls back to PalStandardAnalyzer.
		if ("v1".equals(Cfg.ANALYZER)) {
			analyzer = new PalStandardAnalyzer();
		}
		else if ("exe".equals(Cfg.ANALYZER)) {
			analyzer = new ExeAnalyzer();
		}
		else if ("v2".equals(Cfg.ANALYZER)) {
			analyzer = new PalStandardAnalyzerV2();
		}
		else if ("product".equals(Cfg.ANALYZER)) {
			analyzer = new ProductAnalyzer();
		}
		else if ("standard".equals(Cfg.ANALYZER)) {
			analyzer = new StandardAnalyzer(Cfg.LUCENE_VERSION);
		}
		else {
			analyzer = new PalStandardAnalyzer();
		}
		
		// create static map
        managerMap = Collections.synchronizedMap(new TreeMap<String, SearcherManager>());
	}
	
	// ------------------------------------
	// special analysis for exe files
	// ------------------------------------
	static private Analyzer exeAnalyzer;
	
	/**
	 * exeAnalyzer is fixed for binaries, folders and empty documents, whatever Cfg.ANALYZER
	 * selects.
	 */
	static
	{
		exeAnalyzer = new ExeAnalyzer();
	}

    // Map of products, should always be only one
	// keyed by rootIndex eg af/abcdefg/ver. index product is opened
    private static Map<String, ProductImpl> indexMap = 
    	 	Collections.synchronizedMap(new TreeMap<String, ProductImpl>());
    
    // object lock
    private static Object createLock = new Object();
    
    // searcher map
    private static SortedMap<String, IndexSearcher> searcherMap = 
    		Collections.synchronizedSortedMap(new TreeMap<String, IndexSearcher>());

    // searcher manager
    private static Map<String, SearcherManager> managerMap;

    // the searcher that each thread acquired last for each index, handed back by releaseSearcher
    private static ThreadLocal<Map<String, IndexSearcher>> acquired = ThreadLocal.withInitial(HashMap::new);
    private IndexWriterConfig.OpenMode openMode;
    private boolean dead;

    // positions of the metadata fields
    public static final int FTYPE = 0;
    public static final int FPATH = 1;
    public static final int FNAME = 2;
    public static final int NODES = 3;

	/*
	 * Open from SearchBean
	 */
	public ProductImpl(String rootIndex) {
		super(rootIndex, null);
	}

	/*
	 *  Open from FileLoaderService
	 */
	public ProductImpl(String rootIndex, String rootFiles) {
		super(rootIndex, rootFiles);
	}
	
	/**
	 * set artifactId to nodes field in file map
	 */
	private Map<String, int[]> filePathMap = new HashMap<String, int[]>();
	/**
	 * set artifactId to nodes field in file map
	 */
	public void setFilePathMap(Map<String, int[]> map) {
		// A null map is replaced with an empty one, so the lookups in getMetadata never run on
		// null.
		filePathMap = (map == null) ? new HashMap<String, int[]>() : map;
	}

    /**
     * Open index in create mode
     */
    public void openForCreate(int options) 
	    throws Exception 
	{
		// prepare index
    	prepareIndex(IndexWriterConfig.OpenMode.CREATE, options);
	} 

    /**
     * Open index in update mode
     */
    public void openForUpdate(int options) 
	    throws Exception 
	{
    	prepareIndex(IndexWriterConfig.OpenMode.CREATE_OR_APPEND, options);
	} 

	/**
	 * Store document by reference
	 * File class available by single threaded only
	 * 
	 * @return exception
	 */
	public Exception storeDocument(File f)
		throws Exception
	{
		String ftype = getType(f);
		
		// excluded files are reported by an exception
		if (ftype == null) {
			// to support source progress bar
			ExcludedFileException e = new ExcludedFileException();
			e.setFilePath(f.getPath());
			return e;
		}
		
		// need the content length for
		//  1) files without extension
		//  2) tika parsing style
		long contentLength = 
				(ftype.equals("0") || ftype.equals("b")) ? FileUtils.sizeOf(f) : -1;

		try {
			// guess encoding for null ext
			if (ftype.equals("0")) {
				ftype = Util.findEncoding(f);
			}
		}
		catch (Throwable t) {
			// Any failure during encoding detection, Errors included, becomes a checked exception
			// naming the file, so the caller can skip it.
			throw new Exception (f.getPath() + " is not indexed, file has no extension and is not a known encoding");
		}		
		
		Properties metaData = new Properties();
		// fpath is stored as given; the delete term and the stored field normalise it to forward
		// slashes later.
		metaData.setProperty("fpath", f.getPath());
		metaData.setProperty("fname", f.getName());
		
		// find encoding
		if (ftype.equals("s")) {
			ftype = Util.findEncoding(f);
		}
		metaData.setProperty("ftype", ftype);
		
		// store the absolute path as the nodes key when hooked to vnext
		if (CodesearchProperties.IS_VNEXT) {
			// On Windows, backslashes become forward slashes so the key matches the filePathMap
			// entries.
			String sPath = CodesearchProperties.IS_WINDOWS ? f.getAbsolutePath().replace('\\', '/') : f.getAbsolutePath();
			metaData.setProperty("nodes", sPath);
		}
		
		InputStream myInput;
		
		// This compares references, not contents; it matches only when getType returned the
		// literal "f" for a directory and nothing since reassigned ftype, so a directory gets an
		// empty stream instead of a FileInputStream.
		if (ftype == "f") {
			myInput = new NullInputStream(0);
		}
		else {
			myInput = new FileInputStream(f);
		}

		// store document
		return storeDocument(myInput, metaData, contentLength);
	} 
	
	/**
	 * Store document by reference
	 * File class available by single threaded only
	 * @return null or exception
	 */
	public Exception storeDocument(File f, int id)
		throws Exception
	{
		// call it
		return storeDocument (f);
	} 
	
	/**
	 * Store document by stream
	 * @return null or exception
	 */
	public Exception storeDocument(InputStream fis, Properties metaData, long lTikaParseLen)
			throws Exception
	{
		// exception returned 
		Exception e = null;
		
		try {
			// get harvested metadata for lucene doc
			org.apache.lucene.document.Field[] fi = getMetadata (metaData);
			
			// delete term for updates
			Term t = openMode == IndexWriterConfig.OpenMode.CREATE ? 
					null : new Term ("fpath", Util.replaceAll(metaData.getProperty("fpath"), "\\", "/").toLowerCase());
			
			String ftype = metaData.getProperty("ftype");
			
			// store based on file type
			if (ftype.startsWith("s")) {
				String encode;
				
				if ("s0".equals(ftype)) {
					encode = "UTF-8";
				}
				else if ("s1".equals(ftype)) {
					encode = "ISO-8859-1";
				}
				else if ("s2".equals(ftype)) {
					encode = "UTF-16LE";
				}
				else if ("s3".equals(ftype)) {
					encode = "UTF-16BE";
				}
				else if (ftype.startsWith("s4")) {
					// For "s4" types the charset name follows the two-character prefix, so
					// "s4windows-1252" gives "windows-1252".
					encode = ftype.substring(2);
				}
				else {
					// unknown encoding type
					encode = "UTF-8";
					log.info(metaData.getProperty("fpath") + ", encoding assumed UTF-8");
				}
				
				long startTime = System.currentTimeMillis();
				
				// store text
				e = addTextFileToIndex (fis, fi, t, encode);
				
				log.debug(metaData.getProperty("fpath") + ", " + 
						(System.currentTimeMillis() - startTime) / 1000.0 + " secs (text)");
			}
			else if ("x".equals(ftype) && isIndexAllFiles()) {
				
				long startTime = System.currentTimeMillis();
				
				// store binaries
				e = addExeFileToIndex (fis, fi, t, exeAnalyzer);
				
				log.debug(metaData.getProperty("fpath") + ", " + 
						(System.currentTimeMillis() - startTime) / 1000.0 + " secs (binList)");
			}
			else if ("f".equals(ftype)) {
				
				long startTime = System.currentTimeMillis();
				
				// store folders
				e = addExeFileToIndex (fis, fi, t, exeAnalyzer);
				
				log.debug(metaData.getProperty("fpath") + ", " + 
						(System.currentTimeMillis() - startTime) / 1000.0 + " secs (folder)");
			}
			else if (isIndexAllFiles()) {
				
				// specific parsing exception
				if (CodesearchProperties.getInstance().getTikaParseLen() == 0) {
					e = new ExcludedFileException(metaData.getProperty("fpath") + " is not indexed, indexTikaParseLen is 0");
				}
				else {
					
					long indexTikaParseTime = CodesearchProperties.getInstance().getTikaParseTime();
					
					TikaWorker tw = new TikaWorker (getWriter(), fis, fi, t, lTikaParseLen);
	
					// time box tika thread
					Thread thTika = new Thread (tw);
					
					long startTime = System.currentTimeMillis();
					
					// start parsing on a different thread and wait
					thTika.start();
					
					// With per-thread CPU time available the limit counts CPU time, not wall time,
					// so a thread that is blocked or waiting is never stopped by this loop.
					if (TikaWorker.haveThreadCpuTime()) {
						long nanosecPerMillisec = 1000000;
						// The setting is in milliseconds and CPU time is in nanoseconds; 500 ms
						// becomes 500,000,000 ns.
						long TIKATHREAD_TIME_LIMIT = nanosecPerMillisec * indexTikaParseTime;
						for (;;) {
							// check if thread completed
			                if (!thTika.isAlive()) {
			                	break;
			                }
			
			                // get the thread in nanos
			                long cpuTime = TikaWorker.getCpuTimeInNanos (thTika.getId());
			                
							// check if thread for current file exceeds ('>') the time limit 
							if (cpuTime > TIKATHREAD_TIME_LIMIT) {
								// time limit was exceeded
								thTika.stop();
								e = new Exception(metaData.getProperty("fpath") + ", tika extraction termintaed due to timeout");
								break;
							}
			
							// take a rest between polls
							Thread.sleep(50);
						}
						
		                // wait for the thread to finish
		                thTika.join();
		                
						log.debug(metaData.getProperty("fpath") + ", " + 
								(System.currentTimeMillis() - startTime) / 1000.0 + " secs (tika)");
						
		                // return null or exception
		                return e == null ? tw.getException() : e;
					}
					else {
						// take this approach if OS does not support time
						thTika.join(indexTikaParseTime * 3);
		                
		                // if thread goes beyond the wait time assume something 
		                // bad happened and kill it and move along
		                if (thTika.isAlive()) {
		                	// thread did not end and must be killed and bad file is ignored
		                	thTika.stop();
		                	
		                	// return a special exception flag
		                	e = new Exception (metaData.getProperty("fpath") + ", tika extraction termintaed by timeout");
						}
						else {
	                		// This is null when the worker finished without error.
	                		e = tw.getException();
						}
					}
				}
			}
			else { // none of the above
				// Binary-list and other non-source types that reach this point while
				// isIndexAllFiles is off are reported with NonSourceException and not stored.
				NonSourceException ex =
						new NonSourceException();
				ex.setFilePath(metaData.getProperty("fpath"));
				e = ex;
			}
		}
		finally {
			// close input stream
			fis.close();
		}
		return e;
	} 

	/**
	 *  Store a document that needs removed from the index because the harvester
	 *  no longer finds it. This may be an indication of documents being moved on change 
	 *  management
	 */
	public Exception storeEmptyDocument(File fEmpty)
		throws Exception
	{
		Properties metaData = new Properties();
		metaData.setProperty("fpath", fEmpty.getPath());
		metaData.setProperty("fname", fEmpty.getName());
		// Type "e" marks a placeholder that, in update mode, replaces the old document at the same
		// path.
		metaData.setProperty("ftype", "e");		
		// need to remove in vnext
		if (CodesearchProperties.IS_VNEXT) {
			String sPath = CodesearchProperties.IS_WINDOWS ? fEmpty.getAbsolutePath().replace('\\', '/') : fEmpty.getAbsolutePath();
			metaData.setProperty("nodes", sPath);
		}
		
		Exception e = null;
		InputStream nis = new NullInputStream(0);
		
		try {
			// get harvested metadata for lucene doc
			org.apache.lucene.document.Field[] fi = getMetadata (metaData);
			
			// delete term for updates
			// relative path will be same as fullpath for filetype 'e'
			Term t = openMode == IndexWriterConfig.OpenMode.CREATE ? 
					null : new Term ("fpath", Util.replaceAll(metaData.getProperty("fpath"), "\\", "/").toLowerCase());
			
				long startTime = System.currentTimeMillis();
				
				// store empty document
				e = addExeFileToIndex(nis, fi, t, exeAnalyzer);
				
				log.debug(metaData.getProperty("fpath") + ", " + 
						(System.currentTimeMillis() - startTime) / 1000.0 + " secs (empty)");
		}
		finally {
			// close input stream
			nis.close();
		}
		
		return e;
	} 

	/**
	 * Delete by reference
	 */
	public Exception deleteDocument (File f)
			throws Exception
	{
		return deleteDocByPath (f.getPath());
	} 

	/**
	 * Delete by id
	 */
	public Exception deleteDocument (int id)
			throws Exception
	{
		return deleteDocByNumber (id);
	} 
	
   /**
    * close updates
    */
	public void closeIndex()
	    throws Exception
	{ 
		// Marking dead first makes later store and delete calls throw ClosedException even if this
		// instance is not the one held in indexMap.
		dead = true;
		
		// check map to be sure keyed object 
		Product iwm = indexMap.get(getRootIndex());
		// Only the instance registered for this root may close the writer and remove the entry; a
		// second opener that failed in addToMap returns here and leaves the holder untouched.
		if (this != iwm) {
			return;
		}

		Index.elapsed ("closed  " + getRootIndex() + " searcher");
		
		try {
			// close writer if not null
			if (writer != null) {
				writer.close();
			}
		}
		catch (IOException ioe) {
			// throw the exception
			throw ioe;
		}
		finally {
			// remove from map
			indexMap.remove(getRootIndex());
			
			Index.elapsed ("removed " + getRootIndex() + " from indexMap, size is " + indexMap.size());
		}
		
		// clear the search cache
		closeSearcher(getRootIndex());
	} 

	/**
	 * access root index of object
	 * @return
	 */
	public String getIndexDir() {
		return getRootIndex(); 
	}
	
	/**
	 * Prepare the file system with passed options
	 * 
	 * @param openMode whether to create or modify
	 * @param int options to omit or not or or index all files
	 * @throws Exception on serious index failure
	 */
	private void prepareIndex (IndexWriterConfig.OpenMode openMode, int options)
			throws Exception
	{
		// global
		this.openMode = openMode;
		
		// try to add to map
		addToMap();
		
		try {
			// flush any queries against the index
			closeSearch(getRootIndex());
			
			// option bit 1 omits contents
			setOmitContents (Util.check4biton(options, OMIT_CONTENTS_FROM_INDEX));
			
			// option bit 2 indexes all files
			setIndexAllFiles (Util.check4biton(options, INDEX_ALL_FILES));
			
			// open the index
			openIndex(openMode);
		}
		catch (Exception e) {
			// close index
			closeIndex();
			
			// rethrow
			throw e;
		}
	}
	
	/**
	 * open index for harvested metadata
	 * @throws Exception on open failure
	 */
	@Override
	protected void openIndex (
			IndexWriterConfig.OpenMode openMode)
			throws Exception 
	{
		getWriter (rootIndex, openMode, analyzer);	
	}
	
	/**
	 * delete the doc based on its path
	 * @param path
	 * @return
	 * @throws Exception
	 */
	protected Exception deleteDocByPath (String path)
			throws Exception
	{
		// throw if dead
		if (dead)
			throw new ClosedException("The index was closed");
			
			// if caller interrupted the thread the throw this until caller stops calling
		if (isInterrupt()) {
			// close the index
			closeIndex();
			
			// throw
			throw new InterruptedException(path);
		}
		
		// exception to return
		Exception e = null;
		
		// known update mode
		if (openMode != IndexWriterConfig.OpenMode.CREATE) {
			// update metadata
			Term t = new Term ("fpath", Util.replaceAll(path, "\\", "/").toLowerCase());
			
			// update
			e = deleteTextFilesInIndex(t);
		}		
		return e;
	}
	
	/**
	 * delete the doc based on its id
	 * @param docNumber
	 * @return
	 * @throws Exception
	 */
	protected Exception deleteDocByNumber (int docNumber)
			throws Exception
	{
		// throw if dead
		if (dead)
			throw new ClosedException("The index was closed");
			
			// if caller interrupted the thread the throw this until caller stops calling
		if (isInterrupt()) {
			// close the index
			closeIndex();
			
			// throw
			throw new InterruptedException(String.valueOf(docNumber));
		}
		
		// exception to return
		Exception e = null;
		
		// known update mode
		if (openMode != IndexWriterConfig.OpenMode.CREATE) {
			// not suppored
			e = new Exception ("Not supported");
		}		
		return e;
	}
	
	/**
	 *  Get harvest fields for Lucene
	 */
	private org.apache.lucene.document.Field[] getMetadata (Properties metaData) 
			throws Exception {
	
		// throw if dead
		if (dead)
			throw new ClosedException("The index was closed");
			
		// if caller interrupted the thread the throw this until caller stops calling
		if (isInterrupt()) {
			// close the index
			closeIndex();
			
			// throw
			throw new InterruptedException(metaData.getProperty("fpath"));
		}

		// Fields are placed by fixed slot (FTYPE 0, FPATH 1, FNAME 2, NODES 3), not by walk order;
		// when "nodes" is not set the array has three slots, and a property other than these four
		// leaves a null slot.
		org.apache.lucene.document.Field f  [] = new org.apache.lucene.document.Field [metaData.size()];
		
		// enum properties
		String key,
			   value;
		
		// walk properties
		for (Iterator<String> iter = metaData.stringPropertyNames().iterator(); iter.hasNext();) {
			key = iter.next();
			value = metaData.getProperty (key);
			
			if ("ftype".equals(key)) {
				f[FTYPE] = new Field(key,
						value,
						org.apache.lucene.document.Field.Store.YES,
						org.apache.lucene.document.Field.Index.ANALYZED_NO_NORMS);
			}
			else if ("fpath".equals(key)) {
				f[FPATH] = new Field(key,
						Util.replaceAll(value, "\\", "/"),
						org.apache.lucene.document.Field.Store.YES,
						org.apache.lucene.document.Field.Index.ANALYZED_NO_NORMS);
			}
			else if ("fname".equals(key)) {
				f[FNAME] = new Field(key,
						value,
						org.apache.lucene.document.Field.Store.YES,
						org.apache.lucene.document.Field.Index.ANALYZED_NO_NORMS);
			}
			else if ("nodes".equals(key)) {
				// The lookup key is the absolute path with forward slashes, as set by
				// storeDocument, so the caller's map keys must use that same form.
				Object map = filePathMap.get(value);
				
				// should always be there
				if (map != null) {
						byte [] flatObj = Util.serialize(map);
						f[NODES] = new Field(key, flatObj);
				}
				else {
					// A missing entry still gets a nodes field, holding an empty int array, so
					// every document carries the same field set.
					log.info("No map value for " + value);
					int []map2 = new int [0];
					byte [] flatObj = Util.serialize(map2);
					f[NODES] = new Field(key, flatObj);
				}
			}
		}
		return f;
	}
	
	/**
	 * Get type based on file extension and cfg settings, null if excluded
	 */
	public static String getType(File f) 
	{
		// Directories are typed "f" before any extension check, so they are never excluded.
		if (f.isDirectory()) {
			return "f";
		}
		
		// lowercase name
		String fileName = f.getName().toLowerCase();

		// extensions are compared in lowercase
		String ext = FilenameUtils.getExtension (fileName);

		// cfgFull must be queried with extension
		String ftype = null;

		// Exclusion wins over every other rule; a name with no extension gets "0" unless the empty
		// extension is excluded.
		if (CodesearchProperties.getInstance().hasExcludedExtension((ext)) == false) {
			if (ext.length() == 0) {
				ftype = "0";
			}
			else if (CodesearchProperties.getInstance().hasSourceExtension((ext))) {
				ftype = "s";
			}
			else if (CodesearchProperties.getInstance().hasBinaryExtension((ext))) {
				ftype = "x";
			}
			else {
				ftype = "b";
			}
		}
		return ftype;
	} 
	/**
	 * Method to only add an entry to the map of active openers. If a writer
	 * already exists, throw an exception
	 * @exception Exception if adding fails
	 */
	private void addToMap() 
		throws Exception 
	{
		// is this a valid directory?
		File f = new File (getRootIndex());
		
		if (!f.isDirectory()) {
			throw new Exception (getRootIndex() + " is not a directory");
		}
		
		// directory to walk is optional
		if (getRootFiles() != null) {
			
			// is this a valid directory?
			f = new File (getRootFiles());
			
			// throw exception if not valid
			if (!f.isDirectory()) {
				throw new Exception (getRootFiles() + " is not a directory");
			}
		}
		
		// to track results
		Product iwmTry = null;
		
		// global object lock to be thread safe
		synchronized (createLock) {
			// try to get the value from the map
			iwmTry = indexMap.get (getRootIndex());
			
			// if null populate it
			if (iwmTry == null) {
				
				iwmTry = indexMap.put(getRootIndex(), this);
				
				Index.elapsed ((iwmTry == null ? "Added " : "Replaced?? ") + getRootIndex() + " to indexMap, size is " + indexMap.size());
				
				return;
			}
		}
		
		// Both branches throw the same message: reopening this same instance is refused just like
		// a root held by another instance.
		if (iwmTry == this) {
			throw new Exception ("The index " + 
					getRootIndex() + " is unavailable for " + 
					(openMode == IndexWriterConfig.OpenMode.CREATE ? "create" : "update"));
		}		
		
		// throw exception because the index is already held
		throw new Exception ("The index " + 
				getRootIndex() + " is unavailable for " + 
				(openMode == IndexWriterConfig.OpenMode.CREATE ? "create" : "update"));
	}
	
	/**
	 * Check whether the index is held open for writing
	 * @return true if create is in progress, else false
	 */
	public static boolean isLockedForCreate (String indexDir)
	{
		// open writer is held in the indexMap
		Product prod = indexMap.get(indexDir);
		// Any registered writer, whether opened for create or update, counts as locked.
		return prod == null ? false : true;
	}
	
	/**
	 * Get list of locked indexes secured by createLock
	 * @return String [] of key values from map
	 */
	public static String [] getIndexDirs ()
	{
		ArrayList<String> ar = new ArrayList<String>();
		
		// walk the open indexes, holding the map's lock while walking it
		synchronized (indexMap) {
			for (Iterator<Map.Entry<String, ProductImpl> > iter = indexMap.entrySet().iterator();
				iter.hasNext();) {
				// location to return to caller
				Map.Entry<String, ProductImpl> me = iter.next();

				String s = me.getValue().getRootFiles();
				
				// not all instances will have files
				s = s == null ? "" : " indexing " + s;
				
				ar.add(me.getKey() + s);
			}
		}
		
		// grab the array
		String [] saIndex = ar.toArray(new String[ar.size()]);
		
		// give index list to caller
		return saIndex;
	}
	
	/**
	 * Close all searchers pertaining to an index root
	 * @param root of index to be closed
	 * @throws IOException
	 */
    public static void closeSearcher (String indexDir) 
    		throws IOException
    {    
    	// don't use File.separator as this in index XML
    	indexDir = Util.replaceAll(indexDir, "\\", "/");
    	
    	closeSearch (indexDir);
    }

	/**
	 * Close all searchers pertaining to an index root
	 * @param root array of index to be closed
	 * @throws IOException
	 */
    public static void closeSearcher (String [] indexDirs) 
    		throws IOException
    {    
    	// don't use File.separator as this in index XML
    	for (int i = 0; i < indexDirs.length; i++) {
    		indexDirs[i] = Util.replaceAll(indexDirs[i], "\\", "/");
    	}
    	
    	closeSearchMulti(makeMapKey(indexDirs));
    }
     
    /**
     * Refresh the searcher manager of a single index
     * @param mapKey index to refresh
     * @throws IOException
     */
    private static void closeSearch (String mapKey)
    		throws IOException
    {
    	// global object lock to be thread safe
    	synchronized (createLock) {
	    	// get if any
		      SearcherManager manager = managerMap.get (mapKey);
		      
		      // refresh the searcher
		      if (manager != null) {
		    	  // maybeReopen refreshes the searcher so queries see the index as it is now; the
		    	  // manager stays in the map.
		    	  manager.maybeReopen();
		      }
    	}
    }
    
    private static void closeSearchMulti (String mapKey)
    		throws IOException
    {
    	// global object lock to be thread safe
    	synchronized (createLock) {
	    	// get if any
		      IndexSearcher searcher = searcherMap.get
		      	(mapKey);
		      
		      // close the index
		      if (searcher != null) {
		    	  
		    	  // remove it
		    	  searcherMap.remove(mapKey);

	    		  try {
	    			  // The reader is closed before the searcher; a reader that is already closed
	    			  // is logged and the searcher close still runs.
	    			  searcher.getIndexReader().close();
	    		  }
	    		  catch (AlreadyClosedException ime) {
	    			  // expected
	    			  log.info ("IndexReader was already closed, ok");
	    		  }

	    	  // al done
	    	  searcher.close();
	    	  
	    	  log.info (mapKey + " searcher found in map, removed and closed");
	      }
	    }
    }
    
    /**
     * get rid of index
     * @param root
     * @throws Exception
     */
    public static void closeManager (String indexDir)
    		throws Exception
    {    
    	// don't use File.separator as this in index XML
    	indexDir = Util.replaceAll(indexDir, "\\", "/");
    	
	    // get if any
	    SearcherManager mgr = managerMap.get (indexDir);
	      
	    // close
	    if (mgr != null) {
	    	  // close all searchers against index
	    	  closeSearchMulti (indexDir);

	    	  try {
	    		  mgr.close();
	    	  }
	    	  catch (AlreadyClosedException ime) {
	    		  // ignore
	    	  }
	    	  
	    	  // remove it
	    	  managerMap.remove(indexDir);
	    }
    }
    
	/**
	 * Open an Index Searcher or reference one from the map
	 * @param rootIndex the root directory of the index
	 * @return IndexSearcher 
	 * @throws Exception
	 */
	public static IndexSearcher findSearcher(String indexDir) 
			throws Exception 
	{
    	// don't use File.separator as this in index XML
    	indexDir = Util.replaceAll(indexDir, "\\", "/");
    	    	
		IndexSearcher lookup = null;
		IndexSearcher prior = null;
		
		// get object lock
		synchronized (createLock) {
			// try to get searcher from the map
			SearcherManager manager = managerMap.get(indexDir);
			
			// add the offical searcher to the map keyed by rootIndex
	        if (manager == null) { 
	        	// open it up in Lucene
	        	try {
	        		// The warmer is set up but not passed to SearcherManager, which receives null.
	        		final MySearcherWarmer warmer = new MySearcherWarmer();
	        		warmer.setIndexDir(indexDir);
	        		// Only IndexNotFoundException is translated; other open failures propagate
	        		// unchanged.
	        		manager = new SearcherManager(FSDirectory.open(new File(indexDir)), null, null);
	        		managerMap.put (indexDir, manager);
	        	}
	        	catch (IndexNotFoundException ime) {
	        		// VNEXT gets the original exception, others a readable message
	        		if (CodesearchProperties.IS_VNEXT)
						throw ime;
	        		else
						throw new Exception (indexDir + " does not contain an index");
	        	}
	        }
	        
			// get the lucene searcher from SearcherManager
			lookup = manager.acquire();
			acquired.get().put(indexDir, lookup);
	        prior = searcherMap.get(indexDir);
	        
	        // searcherMap holds the latest acquired searcher for each directory; releaseSearcher
	        // hands back the one that its own thread acquired.
	        if (prior != lookup) {
	        	// add or replace it
	        	prior = searcherMap.put (indexDir, lookup);
	        }
        }
		
		// hand it back
		return lookup;
	}  
	
	/**
	 * Open an Index Searcher for 1 or more indexes. The IndexReader 
	 * is not reference counted.
	 * @param indexes array of index roots to search
	 * @return IndexSearcher to caller
	 * @throws Exception
	 */
	public static IndexSearcher findSearcher (String [] indexDirs)
			throws Exception 
	{
    	// don't use File.separator as this in index XML
    	for (int i = 0; i < indexDirs.length; i++) {
    		indexDirs[i] = Util.replaceAll(indexDirs[i], "\\", "/");
    	}

		// canonical name for all indexes
		String mapKey = makeMapKey (indexDirs);
		
		// searcher for caller
		IndexSearcher lookup = null;
		
		synchronized (createLock) {
			
			for (int i = 0; i < indexDirs.length; i++) {
				// try lock
				if (isLockedForCreate(indexDirs[i])) {
					// A multi-index search is refused while any member index is registered in
					// indexMap for writing.
					throw new Exception (indexDirs[i] + 
						" is unavailable for search, create in progress");
				}
			}
			
			// get previously opened searcher
			IndexSearcher prior = searcherMap.get(mapKey);	        
	        
	        // able to get the searcher from a previous mulit-open
	        if (prior == null) { 

				// directory IO 
				IndexReader [] osiReader = new IndexReader [indexDirs.length];
				FSDirectory [] osiDirectory = new FSDirectory [indexDirs.length];
				
				// create reader
				for (int i = 0; i < indexDirs.length; i++) {
			        // open it up in Lucene
					File osiFile = new File(indexDirs[i]);
					
					// Windows reads index files through memory mapping and other systems through
					// NIO; both are given the same read chunk size on the next line.
					osiDirectory[i] = bWindows ? new MMapDirectory(osiFile) : new NIOFSDirectory(osiFile);
					// Every directory gets CHUNK_FOR_JVM_BUG_6478546, which the static block sets
					// to Integer.MAX_VALUE, so reads are not split into smaller chunks.
					osiDirectory[i].setReadChunkSize(CHUNK_FOR_JVM_BUG_6478546);
					// Readers are opened read-only; a failure closes those opened before it.
					try {
						osiReader[i] = IndexReader.open(osiDirectory[i], true);
					} catch (IOException ex) {
						for (int j = 0; j < i; j++)
							osiReader[j].close();
						throw ex;
					}
				}
					
				// create a multi-reader...not reference counted
				MultiReader osiMultiReader = new MultiReader(osiReader, true);
				
				log.info("ProductSearch: MultiReader for product indexes reports " + 
						osiMultiReader.numDocs());
	
				// create the search executor for search threads joined
				// to the global executor used to run search threads
				lookup = new IndexSearcher(osiMultiReader, SearchBean.executor);
				
				// categories searcher in map
				searcherMap.put (mapKey, lookup);
				
				log.info (mapKey + " multi-searcher added to map");
	        }
	        else { // this has already been opened by someone else
	        	// reassign the previously opened searcher
	        	lookup = searcherMap.get(mapKey);
	        	
	        	log.info (mapKey + " multi-searcher found in map");
	        }	
		}
		
		// send it back
		return lookup;
	}
	
	/**
	 * Release the searcher of a single index
	 * @param indexDir
	 * @throws Exception
	 */
	public static void releaseSearcher (String indexDir)
			throws Exception 
	{
    	// don't use File.separator as this in index XML
    	indexDir = Util.replaceAll(indexDir, "\\", "/");
	    
	    // make sure to be in it create synchronization
		synchronized (createLock) {
			
			// get it and release
			IndexSearcher searcher = acquired.get().remove(indexDir);
			
			// Only single-index searchers come from a SearcherManager; this releases the searcher
			// that this thread acquired in findSearcher.
			SearcherManager manager = managerMap.get(indexDir);
			
			if (searcher != null && manager != null) {
				manager.release(searcher);
			}
		}
	}
    /**
     * Release the searcher held for a set of indexes
	 * @param indexes
	 * @throws Exception
	 */
	public static void releaseSearcher (String indexDirs [])
			throws Exception 
	{
	    // canonical name for all indexes
		String indexes = makeMapKey (indexDirs);

    	// don't use File.separator as this in index XML
		indexes = Util.replaceAll(indexes, "\\", "/");
	    
	    // make sure to be in it create synchronization
		synchronized (createLock) {
			
			// get it and release
			IndexSearcher searcher = searcherMap.get(indexes);
			
			// Multi-index keys never go into managerMap, so this lookup finds a manager only if a
			// single-index key happens to equal the joined key.
			SearcherManager manager = managerMap.get(indexes);
			
			if (searcher != null && manager != null) {
				manager.release(searcher);
			}
		}
	}
	
	
	/*---------------------------------------------------------------------
	 *  	Support routines
	 *---------------------------------------------------------------------
	 */
	
	/**
	 * build canonical directory for map key
	 * @param indexes array of index directories
	 * @return sorted list joined in a '|' separated string
	 */
	private static String makeMapKey (String [] sa)
	{
		// sorted set
		Arrays.sort(sa);
		
		// canonical name for multple indexes
		String text = "";
		
		// Arrays.sort in this method has already reordered the caller's array, so the same set of
		// directories in any order yields the same key; an empty array makes substring below throw
		// because the length is 0.
		for (String s : sa) { 
			// all stripped and '|' separated
			text += s.trim() + "|"; 
		}
		
		// chop the last delimiter
		text = text.substring(0, text.length() - 1);
		
		return text;
	}
	
	/**
	 * get map entry
	 * @param indexDir
	 * @return
	 */
	public static ProductImpl getIndexMapEntry (String indexDir) {
		return indexMap.get(indexDir);
	}
	
	/**
	 * get the manager map
	 * @return map of the manager
	 */
	public static Map<String, SearcherManager> getManagerMap() {
		return managerMap;
	}
	
	/**
	 * utility.... get the current searchers
	 * @return search map
	 */
	public static SortedMap<String, IndexSearcher> getSearcherMap() {
		return searcherMap;
	}
}
