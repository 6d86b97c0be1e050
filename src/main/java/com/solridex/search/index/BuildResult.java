/*
 * Carries the outcome of one index build: the index and file-set labels, counts of directories and
 * files added, failed or skipped, the time taken and the exceptions gathered. toString formats
 * these as a short multi-line report. The class is Serializable, so a result can be passed or
 * stored as a whole.
 */
package com.solridex.search.index;

import java.io.Serializable;
import java.util.Vector;

public class BuildResult implements Serializable {

	private static final long serialVersionUID = 1L;

	static boolean bWindows = System.getProperty("os.name").startsWith("Windows");
	
	/**
	 * Picked once from the OS name, so the report uses that platform's line break.
	 */
	static String NEW_LINE = bWindows? "\r\n":"\n";
	
	private String index;
	private String files;
	private int    dirAdded;
	private int    dirFailed;
	private int    dirSkipped;
	private int    fileAdded;
	private int    fileFailed;
	private int    fileSkipped;
	private int    noReadSkipped;
	private long   time;
	/**
	 * Starts empty; getExceptions hands out this same Vector so callers can add to it, and
	 * setExceptions replaces it outright.
	 */
	private Vector<Exception> vEx;
	
	public BuildResult(String index, String files) {
		this.index = index;
		this.files = files;
		vEx = new Vector<Exception>();
	}
	
	/**
	 * Arguments are positional, so the seven counts must be passed in the order the fields are
	 * listed.
	 */
	public void setCounts(int dirAdded, int dirFailed, int dirSkipped, int fileAdded, int fileFailed, int fileSkipped, int noReadSkipped) {
		this.dirAdded = dirAdded;
		this.dirFailed = dirFailed;
		this.dirSkipped = dirSkipped;
		this.fileAdded = fileAdded;
		this.fileFailed = fileFailed;
		this.fileSkipped = fileSkipped;
		this.noReadSkipped = noReadSkipped;
	}
	
	public long getTime() {
		return time;
	}
	
	public int getFileAdded() {
		return fileAdded;
	}
	
	public int getFileFailed() {
		return fileFailed;
	}
	
	public int getFileSkipped() {
		return fileSkipped;
	}
	
	public int getDirAdded() {
		return dirAdded;
	}
	
	public int getDirFailed() {
		return dirFailed;
	}
	
	public int getDirSkipped() {
		return dirSkipped;
	}
	
	public int getNoReadSkipped() {
		return noReadSkipped;
	}
	
	public void setTime(long time) {
		this.time = time;
	}
	
	public Vector<Exception> getExceptions() {
		return vEx;
	}
	
	public void setExceptions(Vector<Exception> vEx) {
		this.vEx = vEx;
	}
	
	@Override
	public String toString() {
		// fileSkipped is printed as the orphan count, and time is printed as milliseconds;
		// noReadSkipped and the exceptions do not appear in the text.
		String s = 
			"index: " + index + ", files: " + files + NEW_LINE 
			+ "files added: " + fileAdded + ", files failed: " + fileFailed 
			+ ", orphan files : " + fileSkipped + NEW_LINE 
			+ "dir   added: " + dirAdded + ", dir   failed: " + dirFailed 
			+ ", dir   skipped: " + dirSkipped + NEW_LINE
			+ "time taken: " + time + " ms.";
		return s;
	}
}
