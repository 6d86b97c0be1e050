package com.solridex.search.index;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LogDocMergePolicy;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.tika.Tika;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;
import org.xml.sax.ContentHandler;

/**
 * Base index class, to be extended and used with the Index class, for indexing and searching.
 * Builds a Lucene index over the files found under a root directory; the search methods
 * are meant to be overridden by subclasses.
 */
public class LuceneIndex
{
	private static final Log log = LogFactory.getLog(LuceneIndex.class);
	protected int indexId;
	protected String rootIndex, rootFiles;
	private org.apache.lucene.store.Directory indexDir;
	private boolean bRAM;
	protected IndexWriter writer;
	protected Vector<Exception> vEx;
	private volatile boolean bInterrupt;

	protected int cntDirAdded, cntDirDeleted, cntDirFailed, cntDirSkipped;
	private int cntFileAdded, cntFileDeleted, cntFileFailed;
	protected int cntFileSkipped, cntNoReadSkipped;
	private int cntAdded, cntDeleted, cntFailedAdd, cntFailedDelete, cntSkipped;

	private int mergeFactor, maxMergeDocs, minMergeDocs;
	protected PerFieldAnalyzerWrapper defaultAnalyzer;

	private boolean omitContents;
	private boolean indexAllFiles;

	/**
	 * Constructor of a Lucene index, giving rootIndex as the path to the index directory and
	 * rootFiles as the path to the source files directory. Failure to set the Lucene Directory
	 * object results in RuntimeException.
	 * @param locIndex	path to index directory
	 * @param locFiles	path to files' directory
	 */
	public LuceneIndex(String locIndex, String locFiles)
	{
		// Backslashes become forward slashes so stored paths compare the same on every platform;
		// "C:\idx\a" becomes "C:/idx/a". The "path" field written by getFields uses the same form.
		rootIndex = Util.replaceAll(locIndex, "\\", "/");
		rootFiles = Util.replaceAll(locFiles, "\\", "/");
		mergeFactor = 10;
		maxMergeDocs = Integer.MAX_VALUE;
		minMergeDocs = 10;
		defaultAnalyzer = new PerFieldAnalyzerWrapper(new PalAnalyzer());
		// A null files root skips opening the Directory, so the one-argument and no-argument
		// constructors leave indexDir null until getDirectory(String) is first called.
		if (locFiles == null) return;
		try {
			getDirectory(rootIndex);
		}
		catch (IOException ex) {
			throw new RuntimeException("Failed to set FSDirectory:" + ex);
		}

	}

	public LuceneIndex(String locIndex)
	{
		this(locIndex, null);
	}

	protected LuceneIndex()
	{
		this(null, null);
	}

	void setId(int id)
	{
		indexId = id;
	}

	protected boolean isInterrupt()
	{
		return bInterrupt;
	}

	/**
	 * Signal interrupt to stop run in progress
	 * @param	b true if interrupt
	 */
	public void setInterrupt(boolean b)
	{
		bInterrupt = b;
	}

	/**
	 * Sets up and returns the Lucene Directory object corresponding to the passed index location.
	 * A file system directory is opened; if RAM is specified, a RAM directory is built over it.
	 * The method may be overridden to allow for a different kind of Lucene directory.
	 * @param	dirPath	path to location of Lucene index directory
	 * @return	the created Directory object reference
	 * @throws	IOException on error
	 */
	protected Directory getDirectory(String dirPath) throws IOException
	{
		// The Directory is created once and cached; later calls ignore dirPath and return the
		// first one opened.
		if (indexDir == null) {
			indexDir = FSDirectory.open(new File(dirPath));
			// The RAM directory is filled from the file system directory, so writes made through
			// it stay in memory.
			if (bRAM) indexDir = new RAMDirectory(indexDir);
		}
		return indexDir;
	}

	protected Directory getDirectory()
	{
		return indexDir;
	}

	/**
	 * Obtains an index writer object of type IndexWriter, and sets the passed analyzer object. Also, sets
	 * the maximum field length to SearchBean.MAX_FIELD_LENGTH.
	 * @throws	IOException
	 */
	protected IndexWriter getWriter(String dirPath, IndexWriterConfig.OpenMode openMode, Analyzer analyzer) throws IOException
	{
		try {
			IndexWriterConfig conf = new IndexWriterConfig(Cfg.LUCENE_VERSION, analyzer);
			conf.setOpenMode(openMode);
			// Each call replaces the writer field, so a writer opened earlier and not closed is no
			// longer reachable through getWriter().
			writer = new IndexWriter(getDirectory(dirPath), conf);
			writer.setMaxFieldLength(SearchBean.MAX_FIELD_LENGTH);
			LogDocMergePolicy mergePolicy = new LogDocMergePolicy();
			writer.setMergePolicy(mergePolicy);
			// Merge factor 8 and a 256 MB buffer are always applied here; the values passed to
			// tuneWriter are stored but not used by this method.
			writer.setMergeFactor(8);
			writer.setRAMBufferSizeMB(256.0);
		}
		catch (IOException ex) {
			throw ex;
		}
		return writer;
	}

	/**
	 * Only stores the tuning values; they take effect only where a caller reads the fields.
	 */
	void tuneWriter(int mergeFactor, int maxMergeDocs, int minMergeDocs)
	{
		this.mergeFactor = mergeFactor;
		this.maxMergeDocs = maxMergeDocs;
		this.minMergeDocs = minMergeDocs;
	}

	protected IndexWriter getWriter()
	{
		return writer;
	}

	/******************************************************************************/
	/*********************************** INDEXING *********************************/
	/******************************************************************************/

	static final String STR_FILE_NAME = "fname";
	static final String STR_FILE_PATH = "path";
	private static final int DOCTYPE_TXT = 5;

	/**
	 * Slot 0 holds the file name and slot 1 the slash-normalized path. The add methods read
	 * metaField[1] for error messages, and addTikaFileToIndex reads and rewrites metaField[0], so
	 * this order must be kept.
	 */
	protected Field[] getFields(File file)
	{
		Field[] f = new Field[2];
		f[0] = new Field(STR_FILE_NAME, file.getName(), Field.Store.YES, Field.Index.NOT_ANALYZED);
		f[1] = new Field(STR_FILE_PATH, Util.replaceAll(file.getPath(), "\\", "/"),
				Field.Store.YES, Field.Index.NOT_ANALYZED);
		return f;
	}

	/**
	 * Creates a new index and adds the documents found under the files root to the index,
	 * returning the result of the action.
	 * Returns a BuildResult object reference, containing details of the result of the operation.
	 *
	 * @return instance of BuildResult
	 * @throws Exception on irrecoverable failure
	 * @see	BuildResult
	 */
	public BuildResult createIndex() throws Exception
	{
		try {
			// CREATE mode replaces any index already present at rootIndex.
			getWriter(rootIndex, IndexWriterConfig.OpenMode.CREATE, defaultAnalyzer);
		}
		catch (IOException ex) {
			throw new Exception("Create index failed for " + rootIndex, ex);
		}

		// Per-file failures are collected here rather than thrown, so one bad file does not stop
		// the build.
		vEx = new Vector<Exception>();
		// recall time to index
		long start = System.currentTimeMillis();

		// new documents
		try {
			Index.elapsed("before new docs");
			// An interrupt request reaches this point as a RuntimeException thrown from
			// indexNewDocs; it aborts the build, and the writer is rolled back, which releases its
			// lock and leaves the index as it was before the build.
			indexNewDocs(writer, new File(rootFiles), true, null);
			Index.elapsed("after new docs");
		}
		catch (RuntimeException ex) {
			// interrupt comes from dir or file added methods
			ex.printStackTrace();
			writer.rollback();
			throw new Exception("Create interrupted", ex);
		}

		// The counts are taken before optimize, so they are reported even when optimize or close
		// fails.
		BuildResult br = new BuildResult(rootIndex, rootFiles);
		br.setCounts(cntDirAdded, cntDirFailed, cntDirSkipped,
				cntFileAdded, cntFileFailed, cntFileSkipped, cntNoReadSkipped);
		br.setExceptions(vEx);

		// optimize here
		try {
			// If optimize throws, the writer is still closed; the result is still returned, with no
			// time set.
			try {
				writer.optimize();
			} finally {
				writer.close();
			}
			br.setTime(System.currentTimeMillis() - start);
			log.info("------------------------------------------------");
			log.info("Created index. " + br);
		}
		catch (IOException ex) {
			log.info("Created index but optimize/close failed. " + br);
			ex.printStackTrace();
		}
		return br;
	}

	protected void openIndex(IndexWriterConfig.OpenMode openMode) throws Exception
	{
	}

	/**
	 * Adds a common MIME file to the index, extracting its text with Tika.
	 * @param stream	file input stream
	 * @param metaField	file metadata
	 * @param term		lucene term of existing document to delete, or null if new document
	 * @param size	    size of file
	 * @return	Exception on failure, null on success
	 */
	protected Exception addTikaFileToIndex(InputStream stream, Field[] metaField, Term term, long size)
	{
		Metadata metadata = new Metadata();
		// Extracted text is capped at the configured Tika parse length.
		ContentHandler handler = new BodyContentHandler(CodesearchProperties.getInstance().getTikaParseLen());
		ParseContext context = new ParseContext();
		Parser parser = new AutoDetectParser();

		try {
			parser.parse(stream, handler, metadata, context);
		}
		catch (Exception ex) {
			String msg = ex.getMessage();
			// Reaching the parse length cap is not treated as a failure. The text gathered up to
			// the cap is still indexed, and only a log line is written.
			if (!Util.NVL(msg).startsWith("Your document contained more than")) {
				return new Exception(metaField[1].stringValue(), ex);
			}
			log.info(metaField[1].stringValue() + ", " + msg);
		}
		catch (Throwable ex) {
			return new Exception(metaField[1].stringValue(), ex);
		}

		boolean source = false;
		// Only documents marked "0" or "b" are reclassified. If the extracted text is at least as
		// long as the file, it is taken as source ("s0"); if it is shorter, it is taken as binary
		// ("b"). For example, 900 characters from a 1000-byte file gives "b".
		if ("0".equals(metaField[0].stringValue()) || "b".equals(metaField[0].stringValue())) {
			if (handler.toString().length() >= size) {
				metaField[0].setValue("s0");
				source = true;
			}
			else {
				metaField[0].setValue("b");
				source = false;
			}
		}
		Document doc = new Document();
		String extractedText = handler.toString();
		// Empty extraction is reported as a failure and nothing is written to the index.
		if (extractedText.length() == 0) return new Exception(metaField[1].stringValue() + ", no text returned by Tika extraction");
		Field contentsField;
		// The extracted text is stored only for non-source documents, and only when Cfg.STORE is
		// set. In all other cases only the index terms and term vectors are kept.
		if (!source && Cfg.STORE) {
			contentsField = new Field("contents", extractedText, Field.Store.YES, Field.Index.ANALYZED_NO_NORMS, Field.TermVector.WITH_POSITIONS_OFFSETS);
		}
		else {
			contentsField = new Field("contents", extractedText, Field.Store.NO, Field.Index.ANALYZED_NO_NORMS, Field.TermVector.WITH_POSITIONS_OFFSETS);
		}
		doc.add(contentsField);
		try {
			Extractor.addFields(doc, metaField);
			// A null term means a new document. Otherwise updateDocument deletes the documents
			// matching the term and adds the new one.
			if (term == null) {
				writer.addDocument(doc);
			}
			else {
				writer.updateDocument(term, doc);
			}
			return null;
		}
		catch (Exception ex) {
			return ex;
		}
	}

	/**
	 * Adds text file to the index, using the supplied input reader, with the passed file metadata.
	 *
	 * @param r		reader to file
	 * @param field	file metadata
	 * @param term	lucene term of existing document to delete, or null if new document
	 * @return	Exception on failure, null on success
	 */
	protected Exception addTextFileToIndex(Reader r, Field[] field, Term term)
	{
		Exception exception = null;
		try {
			Extractor extractor = new TextExtractor();
			extractor.setLuceneIndexObject(this);
			if (term == null) {
				writer.addDocument(extractor.getDocument(r, field));
			}
			else {
				writer.updateDocument(term, extractor.getDocument(r, field));
			}
		}
		catch (Exception ex) {
			exception = ex;
		}
		return exception;
	}

	/**
	 * Adds text file to the index, using the supplied input stream, with the passed file metadata.
	 * Input stream is converted to buffered reader at the passed encoding.
	 *
	 * @param stream	input stream to file
	 * @param field	file metadata
	 * @param term	lucene term of existing document to delete, or null if new document
	 * @param encoding	character encoding of the stream
	 * @return	Exception on failure, null on success
	 */
	protected Exception addTextFileToIndex(InputStream stream, Field[] field, Term term, String encoding)
	{
		BufferedReader br;
		try {
			// An unsupported encoding name is returned as the failure, not thrown.
			br = new BufferedReader(new InputStreamReader(stream, encoding));
		}
		catch (Exception ex) {
			return ex;
		}
		return addTextFileToIndex(br, field, term);
	}

	/**
	 * Adds executable file to the index, using the supplied input stream, with the passed file metadata.
	 * Input stream is converted to buffered reader at the configured executable encoding.
	 *
	 * @param stream	input stream to file
	 * @param field	file metadata
	 * @param term	lucene term of existing document to delete, or null if new document
	 * @param analyzer	analyzer used for the document
	 * @return	Exception on failure, null on success
	 */
	protected Exception addExeFileToIndex(InputStream stream, Field[] field, Term term, Analyzer analyzer)
	{
		BufferedReader br;
		try {
			br = new BufferedReader(new InputStreamReader(stream, Cfg.ANALYZER_EXE_ENCODING));
		}
		catch (Exception ex) {
			return ex;
		}

		Exception exception = null;
		try {
			Extractor extractor = new TextExtractor();
			extractor.setLuceneIndexObject(this);
			if (term == null) {
				// The per-call analyzer overrides the writer's default analyzer for this document
				// only.
				writer.addDocument(extractor.getDocument(br, field), analyzer);
			}
			else {
				writer.updateDocument(term, extractor.getDocument(br, field), analyzer);
			}
		}
		catch (Exception ex) {
			exception = ex;
		}
		return exception;
	}

	/**
	 * Delete existing text files in the index corresponding to the passed term element.
	 *
	 * @param term	specifies existing documents to delete
	 * @return	Exception on failure, null on success
	 */
	protected Exception deleteTextFilesInIndex(Term term)
	{
		Exception exception = null;
		try {
			writer.deleteDocuments(term);
		}
		catch (Exception ex) {
			exception = ex;
		}
		return exception;
	}

	/**
	 * Optimizes the index corresponding to the passed index id.
	 *
	 * @param	index	unique id of the index to optimize
	 * @throws	Exception on failure
	 */
	protected void optimizeIndex(int index) throws Exception
	{
		try {
			// This writer is opened in CREATE_OR_APPEND mode, so the existing index is kept; it
			// also replaces the writer field.
			IndexWriter writer = getWriter(rootIndex, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, defaultAnalyzer);
			try {
				writer.optimize();
			} finally {
				writer.close();
			}
			log.info(rootIndex + " optimized");
		}
		catch (IOException ex) {
			// The message names the directory looked up by id, which may differ from rootIndex.
			throw new Exception("Failed to optimize index " + Index.getIndexDirById(index), ex);
		}
	}

	/**
	 * Indexes documents included in passed root file, recursively for subdirectories.
	 *
	 * @param	writer	the index writer documents are added to
	 * @param 	file	the file to index. If a directory, it goes over all
	 *					subdirectories and files as well
	 * @param	isFirst	true for the top-level call
	 * @param	parentProp	properties inherited from the parent directory
	 */
	protected void indexNewDocs(IndexWriter writer, File file, boolean isFirst, String[] parentProp)
	{
		if (file.canRead() == false) {
			cntNoReadSkipped++;
		}
		else {
			if (file.isDirectory()) {
				// The parent's properties are reset at every directory, so children always receive
				// null.
				parentProp = null;

				// These flags are fixed here: directory documents are never added, so every
				// directory counts as skipped, and children are always visited.
				boolean bIndexDir = false;
				boolean bIndexDirChildren = true;
				if (bIndexDir) {
					if (Util.isDebug()) {
						log.info(" ");
						log.info("Indexing dir:  " + file);
					}
					try {
						Extractor extractor = getExtractor(file, null);
						Document doc = extractor.getDocument(file, getFields(file));
						writer.addDocument(doc);
						if (Util.isDebug()) log.info(" ");
						cntDirAdded++;
					}
					catch (Exception ex) {
						cntDirFailed++;
						vEx.add(new Exception(file.getPath(), ex));
						log.info("Failed to add " + file + " to new index " + rootIndex);
					}
				}
				else {
					cntDirSkipped++;
				}

				String[] files;
				if (bIndexDirChildren) {
					// list() returns null on an I/O error, and the check below skips such
					// directories.
					files = file.list();
				}
				else {
					log.info("Skipping children for dir " + file);
					files = new String[0];
				}
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						indexNewDocs(writer, new File(file, files[i]), false, parentProp);
					}
				}
			}
			else {
				// The interrupt is checked only at files, so a tree made up of directories alone
				// runs to the end.
				if (isInterrupt()) throw new RuntimeException("Interrupt request stopped processing");
				if (!isFileIndexable(file)) {
					cntFileSkipped++;
					if (Util.isDebug()) {
						log.info(" ");
						log.info("Skipping file: " + file.getPath() + ", non-indexable");
					}
				}
				else {
					Field[] field = getFields(file);
					if (Util.isDebug()) {
						log.info(" ");
						log.info("Indexing file: " + file.getPath());
					}
					try {
						Extractor extractor = getExtractor(file, field);
						if (Util.isDebug()) log.info(" ");
						Document doc = extractor.getDocument(file, field);
						Index.elapsed("before addDocument");
						writer.addDocument(doc);
						Index.elapsed("after  addDocument");
						if (Util.isDebug()) log.info(" ");
						cntFileAdded++;
					}
					catch (Exception ex) {
						cntFileFailed++;
						vEx.add(new Exception(file.getPath(), ex));
						log.info("Failed to add " + file + " to new index " + rootIndex);
					}
				}
			}
		}
	}

	/*********** extension-specific **************/

	public Extractor getExtractor(File file, Field[] field) {
		// The type is fixed, so every file gets a TextExtractor.
		int type = DOCTYPE_TXT;
		Extractor extractor;
		switch (type) {
		case DOCTYPE_TXT:
			extractor = new TextExtractor();
			break;
		default:
			extractor = new TextExtractor();
		}

		extractor.setLuceneIndexObject(this);
		return extractor;
	}

	/*********** doctype support **************/

	/**
	 * Returns true if passed file is indexable, based on its extension.
	 *
	 * @param	file
	 * @return	true indexable, else false
	 */
	public static boolean isFileIndexable(File file)
	{
		return isFileIndexable(file.getName());
	}

	public static boolean isFileIndexable(String fileName)
	{
		String ext = OpenSearchIndex.getFileExtension(fileName);
		// A file with no extension is never indexable. A file is indexable only when its extension
		// maps to both a language and an index code.
		if (ext == null) return false;

		int langCode = OpenSearchIndex.langMap.findLanguageFromExt(ext);
		if (langCode == -1) return false;

		int indexCode = OpenSearchIndex.langMap.findIndexFromExt(ext);
		return (indexCode == -1) ? false : true;
	}

	public static boolean isFileText(File file) {
		boolean b;
		try {
			Tika tika = new Tika();
			String mimeType = tika.detect(file);
			log.info("mime type of " + file.getName() + " is " + mimeType);
			// Any "application/..." MIME type counts as non-text, and a detection failure also
			// gives false.
			b = mimeType.startsWith("application") ? false : true;
		}
		catch (Exception ex) {
			b = false;
		}
		return b;
	}

	/**********************************************************************************/
	/********************************* SEARCHING **************************************/
	/**********************************************************************************/

	/**
	 * Adds local - per index - fields to the document to be indexed.
	 *
	 * @param	doc
	 * @throws	Exception
	 */
	protected void addIndexFields(Document doc) throws Exception
	{}

	/**
	 * Returns the array of field names which should be searched when performing search
	 * on the current index class. One can override this to limit fields used when search.
	 * @return	array of field names
	 */
	protected static String[] getIndexFields()
	{
		// Returns an empty array, meaning no fields are listed for search.
		return new String[0];
	}

	/**
	 * Performs a search over the local index once, obtaining results for the specified range.
	 * Returns null here; to be overridden.
	 *
	 * @param	searchString	the search string
	 * @param	start			initial result to retrieve
	 * @param	count			number of results to retrieve
	 * @return	resulting document collection
	 * @throws Exception on error
	 */
	SearchResult search(String searchString, int start, int count, int fragments) throws Exception
	{
		return null;
	}

	/**
	 * Searches in multiple indexes. Returns null here; to be overridden.
	 * @param	luc	LuceneIndex objects array, representing the indexes we are searching in
	 * @param	start			hits to skip over
	 * @param	count			hits to collect (return count)
	 * @return	resulting document collection
	 * @throws Exception on error
	 */
	SearchResult search(LuceneIndex[] luc, String searchString, int start, int count, int fragments) throws Exception
	{
		return null;
	}

	/**
	 * Closes the search. This should be always called after the search.
	 */
	public void closeSearch()
	{	}

	protected void closeSearch(LuceneIndex[] index)
	{	}

	public boolean isOmitContents() {
		return omitContents;
	}

	public void setOmitContents(boolean omitContents) {
		this.omitContents = omitContents;
	}

	public String getRootIndex() {
		return rootIndex;
	}

	public String getRootFiles() {
		return rootFiles;
	}

	public boolean isIndexAllFiles() {
		return indexAllFiles;
	}

	public void setIndexAllFiles(boolean indexAllFiles) {
		this.indexAllFiles = indexAllFiles;
	}

}
