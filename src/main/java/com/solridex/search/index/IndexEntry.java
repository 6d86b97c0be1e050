package com.solridex.search.index;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class stores information on a single Lucene index including
 * its locks.
 */
public class IndexEntry {
    /**
     * Logger for lock grants and releases; every getLock and releaseLock call for update or create
     * logs one line.
     */
    private static final Log log = LogFactory.getLog(IndexEntry.class);

    private int					id;
	private String 				indexDir;
	private String 				filesDir;
	/**
	 * Lock state: 0 is free, -1 is a create lock, and bit 0x1000 marks an update lock. The low 12
	 * bits survive an update release.
	 */
	private int 				lock;
	private LuceneIndex			luc;
    
    public IndexEntry (int id, String indexDir, String filesDir) {
        this.id = id;
        this.indexDir = indexDir;
        this.filesDir = filesDir;
    }
    
    /**
     * True only while a create lock is held, since getLock sets -1 only for verb 3.
     */
    public synchronized boolean isCreateLock() { return lock == -1; }
    
    int getId () { return id; }
    
    public final String getIndexDir() { return indexDir; }
    
    final void setFilesDir (String filesDir) { this.filesDir = filesDir; }
    
    final String getFilesDir() { return filesDir; }
    
    public final LuceneIndex getLuc() { return luc; }
    
    public final void setLuc(LuceneIndex luc) { this.luc = luc; }
    
    /*
     * Get the index lock for the specified type of index request.
     * A create lock (-1) is only granted when the lock is free.
     * An update lock sets the 0x1000 bit and is only granted while
     * no create or update lock is held.
     * Search requests are not locked here; such a call is only logged.
     * There is no support for a queued lock. If the requested lock
     * cannot be immediately granted, false is returned and the caller can either 
     * try again later if it so chooses or queue up the request on some external mechanism. 
     */
    public boolean getLock (int verb) {
    	// Stays false for search and unknown verbs, so those calls never report a granted lock.
    	boolean fSuccess = false;
    	
    	// Test and set happen under the entry's monitor, so two threads cannot both be granted a
    	// lock on the same index.
    	synchronized (this) {
    		switch (verb) {
    		case Index.UPDATE:
    			// Rejects -1 (create held) and any value with 0x1000 set (update held). For
    			// example, lock 0 becomes 0x1000 (4096) when granted.
    			if ((fSuccess = lock >= 0 && lock < 0x1000) == true)
    				lock |= 0x1000;
    			log.info (indexDir + " (" + id + ")"+ (fSuccess ? " granted" : " not granted") + " update lock, lock is " + lock);
    			break;
    		case Index.CREATE:
    			// A create lock needs a completely free entry, so an update holder also blocks it.
    			if ((fSuccess = (lock == 0)) == true)
    				lock = -1;
    			log.info (indexDir + " (" + id + ")"+ (fSuccess ? " granted" : " not granted") + " create  lock, lock is " + lock);
    			break;
    		default:
    			if (verb == Index.SEARCH)
    				log.info ("********************** getLock was called for SEARCH !!!!!!!!!!!!!!!!!!!!");
    		}
		}
    	return fSuccess;
    }
    
    /*
     * This method is called to release the index lock after any processing is done with
     * that index entry.
     */
    public void releaseLock (int verb) {
    	synchronized (this) {
        	String msg;
    		switch (verb) {
     		case Index.UPDATE:
    			// Clears only the update bit. For example, 0x1000 becomes 0, while the low 12 bits
    			// are kept.
    			lock &= 0x0FFF;
    			msg = "update";
    			break;
    		case Index.CREATE:
    			// Resets to free regardless of the current value.
    			lock = 0;
    			msg = "create ";
    			break;
    		default:
    			// diagnostic if we call this for search -- we should not
    			if (verb == Index.SEARCH)
    				log.info ("********************** releaseLock was called for SEARCH !!!!!!!!!!!!!!!!!!!!");
    			msg = verb == Index.SEARCH ? "search" : "create ";
    		}
    		
			log.info (indexDir + " (" + id + ")"+ " released " + msg + " lock, lock is " + lock);
		}
    }
}
