/*
 * Presents a stored source file, named by a numeric id, as a java.io.File that always reports
 * itself as an existing regular file, so code that walks File objects accepts it. The id fixes the
 * S3 key, and getStream reads that key through one Accessor that every instance shares, built with
 * the default region and bucket.
 */
package com.solridex.search.index;

import com.solridex.signatures.dataitems.FileItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

public class BdbFile extends File {

	/**
	 * Read once, when the class loads.
	 */
	static boolean bWindows = System.getProperty("os.name").startsWith("Windows");

	FileItem fileItem;

	String urls3;

	String urlYraid;

	String diskYraid;

	long fId;

	long[] releaseIds;

	int langCode;

	String s3Obj;

	/**
	 * Built when the class loads, so the region client and its credentials come from Cfg before
	 * any BdbFile exists.
	 */
	static Accessor s3Client = new Accessor();

	private void setVars(long fId) {
		// Ids are grouped in blocks of 25000: id 60000 gives 60000 / 25000 = 2, so the key is
		// "2/60000".
		s3Obj = (fId / 25000) + "/" + fId;
		urls3 = Cfg.URL_S3 + s3Obj;
		urlYraid = Cfg.URL_YRAID + s3Obj;
		diskYraid = Cfg.DISK_YRAID + s3Obj;
	}

	public BdbFile(FileItem fileItem) {
		super(fileItem.getName());
		this.fileItem = fileItem;
		this.fId = fileItem.getId();
		this.releaseIds = fileItem.getReleaseIds();
		setVars(fId);
	}

	/**
	 * fileItem stays null here, so getName() and getPath() give the name this File was made with.
	 */
	public BdbFile(long fId) {
		super("dummy");
		this.fId = fId;
		setVars(fId);
	}

	public BdbFile(String fileId) {
		super(fileId);
		// Throws NumberFormatException unless the name parses as a long.
		this.fId = Long.parseLong(fileId);
		setVars(fId);
	}

	/**
	 * This constructor and the two below set neither fId nor s3Obj, so fId stays 0 and getStream
	 * has no key to read.
	 */
	public BdbFile(URI uri) {
		super(uri);
	}

	public BdbFile(String parent, String child) {
		super(parent, child);
	}

	public BdbFile(File parent, String child) {
		super(parent, child);
	}

	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public boolean isDirectory() {
		return false;
	}

	@Override
	public String getName() {
		return fileItem == null ? super.getName() : fileItem.getName();
	}

	long getId() {
		return fId;
	}

	@Override
	public String getPath() {
		return fileItem == null ? super.getPath() : fileItem.getName();
	}

	long[] getReleaseIds() {
		return this.releaseIds;
	}

	String getLanguage() {
		// langCode is 0 until setLangCode is called; a code outside LANGUAGES throws
		// ArrayIndexOutOfBoundsException.
		return Lang.LANGUAGES[langCode];
	}

	int getLangCode() {
		return langCode;
	}

	void setLangCode(int langCode) {
		this.langCode = langCode;
	}

	InputStream getStream() throws IOException {

		// Every branch below, EC2, compile2- host, non-Windows and Windows, reads the same key
		// from S3 and rethrows any IOException unchanged.
		if (Cfg.IS_EC2) {
			try {
				InputStream is = s3Client.getObject(s3Obj);
				return (is);
			} catch (IOException ex) {
				throw ex;
			}
		}

		if (Cfg.hostName != null && Cfg.hostName.startsWith("compile2-")) {
			try {
				InputStream is = s3Client.getObject(s3Obj);
				return (is);
			} catch (IOException ex) {
				throw ex;
			}
		}

		/* Non-Windows access code */
		if (!bWindows) {
			try {
				InputStream is = s3Client.getObject(s3Obj);
				return (is);
			} catch (IOException ex) {
				throw ex;
			}
		}

		/* Windows access code */
		try {
			InputStream is = s3Client.getObject(s3Obj);
			return (is);
		} catch (IOException ex) {
			throw ex;
		}

	}

}
