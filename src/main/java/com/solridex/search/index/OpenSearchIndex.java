package com.solridex.search.index;

import com.solridex.signatures.DataSetException;
import com.solridex.signatures.dataitems.FileItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.MMapDirectory;
import org.apache.lucene.store.NIOFSDirectory;

/**
 * Builds per-language Lucene indexes from the signature data set, rolling each language over to a
 * new numbered subdirectory once it holds Cfg.MAX_FILES_PER_INDEX files, and serves searchers over
 * the built indexes.
 */
public class OpenSearchIndex extends LuceneIndex
{
    private static final Log log = LogFactory.getLog(OpenSearchIndex.class);

    static String NEW_LINE = System.getProperty("os.name").startsWith("Windows")
    ? "\r\n"
    : "\n";

    // define fields needed for each language index
    class LanguageIndexingState
    {
        OpenSearchIndex osiObj;
        int lang_index; // index for language
        int numIndexed;
        int numFailed;
        int numDirectory;
        int totalSuccess;
        int totalFail;
        // indexing threads hold its read lock while they write to osiObj, a rollover its write lock
        final ReentrantReadWriteLock rollover = new ReentrantReadWriteLock();

        LanguageIndexingState(int lang, String sigDir)
        {
            // Each language starts in subdirectory "0" under its language name; getNextIndex moves
            // on to 1, 2 and so on.
            osiObj = new OpenSearchIndex(rootIndex + "/" + Lang.LANG_NAME[lang] + "/0", sigDir);
            numFailed = 0;
            numIndexed = 0;
            numDirectory = 0;
            lang_index = lang;
        }
    }

    private SigsUtil sigs; // set in OpenSearch ctor
    static final boolean IS_BUILD_FROM_ALL_FILES = true;

    static IndexSearcher osiSearcher; // searcher over all opensearch indexes
    static Lang langMap;
    static LanguageIndexingState[] lang;
    String signatureDirectory;
    BuildResult br; // set in closeIndex

    /*
     * constants related to index field positions
     */
    static final int OSI_FILE_ID = 0;
    static final int OSI_FILE_NAME = 1;
    static final int OSI_LO_RELEASE_ID = 2;
    static final int OSI_HI_RELEASE_ID = 3;
    static final int OSI_LO_OUTER_FILE_ID = 4;
    static final int OSI_HI_OUTER_FILE_ID = 5;
    static final int OSI_LO_RELEASE_NAME = 6;
    static final int OSI_HI_RELEASE_NAME = 7;
    static final int OSI_LANGUAGE = 8;
    static final int NUM_OSI_ATTR = 9; // must be last

    // Strings indicating the fields within the Lucene index
    static final String STR_FILE_ID = "fId";
    static final String STR_LO_RELEASE_ID = "lorid";
    static final String STR_HI_RELEASE_ID = "rId";
    static final String STR_LO_OUTER_FILE_ID = "loofid";
    static final String STR_HI_OUTER_FILE_ID = "ofId";
    static final String STR_LO_RELEASE_NAME = "lorname";
    static final String STR_HI_RELEASE_NAME = "rname";
    static final String STR_LANGUAGE = "lang";

    OpenSearchIndex(String locIndex, String locFiles){
        super(locIndex, locFiles);
        
        try {
            sigs = new SigsUtil(locFiles);
        }
        catch (Exception ex) {
            throw new RuntimeException("Cannot get SigsUtil for " + locFiles + ": " + ex);
        }
        checkDirectory(locIndex);
    }

    public OpenSearchIndex() {
        super(Cfg.OPENSEARCH_INDEX, Index.OPENSEARCH_FILES);
    }

    static{
        // The language map and states are made in every mode, so a build also runs in batch mode.
        langMap = new Lang();
        lang = new LanguageIndexingState[Lang.NUM_LANGUAGE_INDEXES];
        // Searchers are opened only when not a product build and not in batch mode.
        if (!Cfg.PRODUCT && !"batch".equals(System.getProperty("mode"))){
            IndexReader[] osiReader = new IndexReader[Index.osiDirectory.length];

            try {
                for(int i = 0; i < osiReader.length; i++)
                    osiReader[i] = IndexReader.open(Index.osiDirectory[i], true);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                throw new RuntimeException("OpenSearchIndex static: " + ex);
            }

            // The MultiReader is built with closeSubReaders true, so closing it also closes every
            // reader opened above.
            MultiReader osiMultiReader = new MultiReader(osiReader, true);
            log.info("OpenSearchIndex: osiMultiReader for all indexes reports " + osiMultiReader.numDocs());
            osiSearcher = new IndexSearcher(osiMultiReader, SearchBean.executor);
            Directory[] indexDirectorys = null;

            for (int j = 0; j < Lang.LANG_NAME.length; j++) {
                try {
                    indexDirectorys = getFileListing(new File(Cfg.OPENSEARCH_INDEX + "/" + Lang.LANG_NAME[j]));
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    throw new RuntimeException("OpenSearchIndex static: " + ex);
                }
                // If opening any reader fails, the MultiReader below is built from the readers
                // opened before it.
                IndexReader[] indexReader = new IndexReader[indexDirectorys.length];
                int i = 0;
                try {
                    for (; i < indexReader.length; i++)
                        indexReader[i] = IndexReader.open(indexDirectorys[i], true);
                }
                catch (Exception ex) {
                    log.info("SearchBean: Failed to set readers for: " + Lang.LANG_NAME[j]
                    + ": " + ex);
                    indexReader = Arrays.copyOf(indexReader, i);
                }

                MultiReader multiReader = new MultiReader(indexReader, true);
                log.info("SearchBean: multiReader for " + Lang.LANG_NAME[j] + " reports "
                + multiReader.numDocs());
                Lang.langIndexSearcher[j] = new IndexSearcher(multiReader);
            }
        }
        // The locks are created whatever the mode, so the indexing threads always have monitors to
        // synchronize on.
        iteratorLock = new Object();
        counterLock = new Object();
    }
    
    private void prepareIndex() throws Exception{
        try {
            // Get writer object to create the Lucene index
            getWriter(rootIndex, IndexWriterConfig.OpenMode.CREATE, new PalAnalyzer());
        }
        catch (IOException ex) {
            throw new Exception("Create index failed for " + rootIndex, ex);
        }
        // A fresh exception list per index, so closeIndex reports only the problems of this one
        // index.
        vEx = new Vector<>();
    }

    private BuildResult closeIndex(int iLang){
        br = new BuildResult(rootIndex, rootFiles);
        // The per-index counts come from the language state, which getNextIndex resets to zero
        // after each close, so they cover only the files of this index.
        br.setCounts(cntDirAdded, cntDirFailed, cntDirSkipped, lang[iLang].numIndexed, lang[iLang].numFailed, cntFileSkipped, cntNoReadSkipped);
        br.setExceptions(vEx);

        try {
            try {
                writer.optimize();
            } finally {
                writer.close();
            }
            log.info("------------------------------------------------");
            log.info("Created index. " + br);
            StringBuilder sb = new StringBuilder();
            vEx = br.getExceptions();

            // vEx is the list closeIndex gave to br and read back from it, so an optimize/close
            // failure added to it afterwards is also visible through br.
            if (vEx.size() != 0) {
                log.info(OpenSearchIndex.NEW_LINE + "The following files had problems:");
                Iterator<Exception> it = vEx.iterator();

                while (it.hasNext()) {
                    Exception pgEx = it.next();
                    System.out.printf("%-60s%-70s\n", 
                        pgEx.getMessage(),
                        pgEx.getCause() != null
                            ? pgEx.getCause().toString()
                            : "");
                }
            }
        }
        catch (IOException ex) {
            log.info("Created index but optimize/close failed. " + br);
            vEx.add(ex);
            ex.printStackTrace();
        }
        return br;
    }

    // Check a directory exists - if it does nothing, otherwise create it as a
    // side effect.
    void checkDirectory(String newDir){
        File file = new File(newDir);
        if (!file.exists())
            file.mkdirs();
    }

    /*
     *   Description: Creates a Directory[] containing opensearch indexes.  This needs to
     *   be static since it is invoked in the static initializer of OpenSearchIndex.
     *   
     *   Param: The pointer to the current directory below which opensearch indexes will be found.
     *   Returns: a Directory[] array suitable for creation of a MultiReader.
     */
    public static Directory[] getFileListing(File baseDir) throws java.io.FileNotFoundException, java.io.IOException{
        List<File> result = Index.getFileListingUnSorted(baseDir);
        // Sorting fixes the order of the directories, so reader positions in the resulting
        // MultiReader stay the same from one run to the next.
        Collections.sort(result);
        File[] indexFiles = new File[result.size()];
        FSDirectory[] indexDirectorys = new FSDirectory[result.size()];

        int i = 0;

        for(Iterator<File> it=result.iterator(); it.hasNext(); ){
            String path = it.next().getPath();

            indexFiles[i] = new File(path);
            indexDirectorys[i] = SearchBean.bWindows
            ? new MMapDirectory(indexFiles[i])
            : new NIOFSDirectory(indexFiles[i]);
            // i is advanced only here, after the chunk size is set, so indexFiles and
            // indexDirectorys stay aligned.
            indexDirectorys[i++].setReadChunkSize(Index.CHUNK_FOR_JVM_BUG_6478546);   //workaround for JVM read bug
        }
        return indexDirectorys;
    }

    //  Get indexSearcher provides access to the index for existing methods outside LuceneIndex
    public static IndexSearcher getIndexSearcher(){
        return osiSearcher;
    }

    // Searcher for the index of a single language
    public static IndexSearcher getIndexSearcher(int langCode){
        int index = langMap.findIndexFromLanguage(langCode);
        IndexSearcher is;
        // findIndexFromLanguage returns -1 for a language code it does not know.
        if (index == -1) {
            // unknown language: fall back to the searcher over all indexes
            is = osiSearcher;
            log.info("SearchBean.getIndexSearcher: Unexpected langCode value: " + langCode);
        } else
            is = Lang.langIndexSearcher[index];
        return is;
    }

    void getNextIndex(int iLang){
        // get buildResult exceptions and close out current index
        lang[iLang].osiObj.closeIndex(iLang);
        lang[iLang].numDirectory++;
        lang[iLang].numFailed = 0;
        lang[iLang].numIndexed = 0;
        // Example: with numDirectory now 2, the new index goes into <rootIndex>/<language name>/2.
        String newDir = rootIndex + "/" + Lang.LANG_NAME[iLang] + "/" +  lang[iLang].numDirectory;
        lang[iLang].osiObj = new OpenSearchIndex(newDir, signatureDirectory);

        try {
            lang[iLang].osiObj.prepareIndex();
        } catch (Exception ex) 
        {
            throw new RuntimeException("Index " + Lang.LANG_NAME[iLang] + " failed during prepare.");
        }
    }

    /*
     * State for handing out file lists to the indexing threads.
     */
    private boolean isFilesDone = false;

    private int nextRelease;
    private long[] RIDS = {2747576L};
    // multi-threading variables
    private static int threadCount;
    private static long countIndexedForRelease;
    private static long countFailedForRelease;
    private static long countIndexedAndNoExt;
    private static long countFailedAndNoExt;
    private static long hiFileId;
    private static Object iteratorLock; // guards the shared file iterator
    private static Object counterLock; // guards the shared counters

    /*
     * Returns the next list of files to index: the files of the next release in RIDS,
     * then all files, then null when everything is done.
     */
    public ListIterator<FileItem> getFilesList(SigsUtil sigs) throws DataSetException{
        // null tells indexNewDocs that every list has been handed out.
        ListIterator<FileItem> listFI = null;

        // All files done case
        if (isFilesDone && nextRelease == RIDS.length) {
            return null;
        }
        
        // Setting nextRelease to RIDS.length makes the release branch below unreachable, so only
        // the all-files iterator is ever returned, followed by null.
        nextRelease = RIDS.length;    // abort any future releases
        
        // Step 1 give back the files of the next release
        if (nextRelease != RIDS.length) {
            long[] fIds = sigs.getFilesForRelease(RIDS[nextRelease++]);
            log.info("Release " + RIDS[nextRelease - 1] + " has " + fIds.length + " total files");
            listFI = new ReleaseFilesListIterator(fIds, sigs);
        }
        // Step 2 the all files iterator
        else if (!isFilesDone) {
            isFilesDone = true;
            listFI = sigs.getFiles();
            return listFI;
        }
        return listFI;
    }

    private class IndexWorker implements Runnable{
        private int thNum;
        private Iterator<FileItem> listFI;

        IndexWorker(Iterator<FileItem> listFI){
            this.listFI = listFI;
            // threadCount is incremented without a lock; this is only reached from the single
            // thread that creates the workers.
            thNum = threadCount++;
        }

        public void run(){
            FileItem fi = null;
            int iLang = 0;
            long countNonSourceForThread = 0;

            while(true){
                // All threads share one iterator, so hasNext and next must run together under
                // iteratorLock, or two threads could race for the last item.
                synchronized (iteratorLock) {
                    // Exit loop condition: no more files to index
                    if (!listFI.hasNext()) {
                        break;
                    }
                    fi = listFI.next(); // get the next fi
                }

                // ext is null when the name has no usable extension; it is "" for readme-type
                // names, and findLanguageFromExt maps those to langCode 0.
                String ext = getFileExtension(fi.getName());

                // Skip if file has no extension that is determined to be a source identifier
                if (ext == null) {
                    countNonSourceForThread++;
                    continue;
                }

                // Skip if file is not identified as a programming language
                int langCode = langMap.findLanguageFromExt(ext);
                if (langCode == -1) {
                    countNonSourceForThread++;
                    continue;
                }
                // current status from last index
                iLang = langMap.findIndexFromExt(ext);

                // begin a new set of indexes; the write lock waits for the writes in progress on
                // the current index, and the limit is checked again under it, so one thread rolls
                // over
                if (lang[iLang].numIndexed >= Cfg.MAX_FILES_PER_INDEX){
                    lang[iLang].rollover.writeLock().lock();
                    try {
                        if (lang[iLang].numIndexed >= Cfg.MAX_FILES_PER_INDEX){
                            log.info("Get new index for " + Lang.LANG_NAME[iLang]);
                            getNextIndex(iLang);
                        }
                    } finally {
                        lang[iLang].rollover.writeLock().unlock();
                    }
                }

                boolean isIndexed;
                // the file is written and counted under the read lock, so no rollover comes between
                lang[iLang].rollover.readLock().lock();
                try {
                    OpenSearchIndex osi = lang[iLang].osiObj;
                    isIndexed = osi.indexFile(osi.writer, fi, langCode);

                    synchronized (counterLock){
                        if(isIndexed){
                            lang[iLang].numIndexed++;
                            lang[iLang].totalSuccess++;
                            if (fi.getId() > hiFileId)
                                hiFileId = fi.getId();

                            // langCode 0 counts files that were classified without an extension,
                            // using the "" returned by getFileExtension.
                            if (langCode == 0)               //no extension file
                                countIndexedAndNoExt++;
                            countIndexedForRelease++;
                            if (countIndexedForRelease % Cfg.NUM_DOCS_BEFORE_MSG == 0)
                                log.info(countIndexedForRelease + " files indexed, "
                                + countFailedForRelease + " failed, "
                                + "thread " + thNum + " indexed file " + fi.getId());

                            // Only the thread that crosses the limit stops here; the other threads
                            // keep going until the limit check stops them too or the iterator runs
                            // out.
                            if (countIndexedForRelease >= Cfg.NUM_DOCS_TO_INDEX_PER_RELEASE){
                                break;      //stop once the per-release limit is reached
                            }
                        }else{
                            lang[iLang].numFailed++;
                            lang[iLang].totalFail++;
                            countFailedForRelease++;
                            if (langCode == 0)               //no extension file
                                countFailedAndNoExt++;
                        }
                    }
                } finally {
                    lang[iLang].rollover.readLock().unlock();
                }
            }
            log.info("IndexWorker " + thNum + " end");
        }
    }

    @Override
    protected void indexNewDocs(IndexWriter writer, File sigDirF, boolean isFirst, String[] parentProp){
        String sigDir = sigDirF.getPath();

        signatureDirectory = sigDir; // keep track of signature directory as needed

        // one indexing state per language
        for (int i = 0; i < Lang.NUM_LANGUAGE_INDEXES; i++)
            lang[i] = new LanguageIndexingState(i, sigDir);

        // prep index signature directories for each language
        int ii = 0;
        try{
            for (ii = 0; ii < Lang.NUM_LANGUAGE_INDEXES; ii++)
                lang[ii].osiObj.prepareIndex();
        }
        catch (Exception ex){
            // ii names the language whose prepare failed; the writers of the languages already
            // prepared are rolled back, which releases their locks.
            vEx.add(ex);
            log.info("Failed to prepare index for " + Lang.LANG_NAME[ii]);
            for (int i = 0; i < ii; i++)
                try {
                    lang[i].osiObj.writer.rollback();
                } catch (IOException e) {
                    vEx.add(e);
                }
            return;
        }
        // FileItem iterator to pass files to threads for indexing
        Iterator<FileItem> listFI = null;

        try {
            listFI = getFilesList(sigs);
            log.info("There are " + sigs.getNumFiles() + " files in the files table.");
        } catch (DataSetException ex) {
            vEx.add(new Exception(sigDir, new Exception("Failed to setup ListIterator")));
            return;
        }

        // Open the database early, before the threads start
        try {
            // A throwaway lookup that opens the database on this thread, so the worker threads do
            // not race to open it.
            sigs.getReleaseInfo(1L);
        } catch (Exception e) {
            // non fatal exception
        }

        // Each pass indexes one list with a new set of threads, then asks getFilesList for the
        // next list until it returns null.
        while(listFI != null){
            // reset release counts
            countIndexedForRelease = 0;
            countFailedForRelease = 0;
            countIndexedAndNoExt = 0;
            countFailedAndNoExt = 0;

            // Setting up the indexing Threads 
            Thread th[] = new Thread[Cfg.NUM_INDEXING_THREADS];
            for (int i = 0; i < Cfg.NUM_INDEXING_THREADS; i++){
                th[i] = new Thread(new IndexWorker(listFI));
                th[i].start();
            }
            log.info("Started " + Cfg.NUM_INDEXING_THREADS + " indexing threads");

            try{
                for (int i = 0; i < Cfg.NUM_INDEXING_THREADS; i++)
                    th[i].join();
            }catch (InterruptedException ex){
                log.info("build: surprise interrupt: " + ex);
            }

            log.info("Successfully indexed " + countIndexedForRelease + " files and "
            + "failed to index " + countFailedForRelease + " files.");

            log.info("Highest file id for indexed files was " + hiFileId);
            log.info("For no extension files, " + countIndexedAndNoExt + " indexed, " + countFailedAndNoExt
            + " failed.");

            try {
                listFI = getFilesList(sigs);
            } catch (DataSetException ex) {
                vEx.add(new Exception(sigDir, new Exception("Failed to setup ListIterator after while")));
                return;
            }

        }

        // close out last indices
        for (int i = 0; i < lang.length; i++)
            lang[i].osiObj.br = lang[i].osiObj.closeIndex(i);

        // summarize the results of the indexing
        long totalSuccess = 0;
        long totalFail = 0;
        log.info("------------------------------------------------");
        log.info("\nIndexing Summary\n");
        for (LanguageIndexingState lis:lang){
            System.out.printf("%-28s%8d%-10s%8d%-20s\n",
                Lang.LANG_NAME[lis.lang_index] + " files indexed: ",
                lis.totalSuccess, "  failed: ", lis.totalFail,
                "  last directory:  /" + lis.numDirectory);
            totalSuccess += lis.totalSuccess;
            totalFail += lis.totalFail;
        }

        System.out.printf("\n%-28s%8d%-10s%8d\n", "Total files indexed: ", totalSuccess, "  failed: ", totalFail);
    }

    // Adds one file with its metadata fields to the index; false if it was skipped or failed.
    protected boolean indexFile(IndexWriter writer, FileItem fileItem, int langCode){
        BdbFile file = new BdbFile(fileItem);
        file.setLangCode(langCode);
        // A file with no release cannot be given release metadata, so it is counted as skipped
        // rather than indexed.
        if (file.getReleaseIds().length == 0) {
            cntFileSkipped++;
            if (Cfg.IS_REPORTING) {
                vEx.add(new Exception(file.getName() + " ("
                    + file.getId() + "), no releases for file"));
            }
            return false;
        }
        Field[] field = getMetadataFields(file);

        // Add file to index
        boolean isIndexed;
        try{
            Extractor extractor = new TextExtractor();
            extractor.setLuceneIndexObject(this);
            Document doc = extractor.getDocument(file, field);
            writer.addDocument(doc);
            isIndexed = true;
        } catch (Exception ex){
            isIndexed = false;
            if (Cfg.IS_REPORTING) {
                vEx.add(new Exception(fileItem.getName() + " ("
                    + fileItem.getId() / 25000L + "/" + fileItem.getId() + ")", ex));
            }
        }
        return isIndexed;
    }

    /*
     * Section of methods for static build and ctor
     */
    public static BuildResult build() throws Exception{
        Index.initTime();
        
        // Get lock for new index build
        LuceneIndex luc = Index.obtain(Index.OPENSEARCH, Index.CREATE, Index.OPENSEARCH_INDEX_TYPE);

        // Create new index
        BuildResult br;

        try{
            br = luc.createIndex();
        } catch (Exception ex){
            // Rethrowing here still runs the finally block, so the lock and the database are
            // released on failure too.
            throw ex;
        } finally{
            Index.releaseLock(Index.OPENSEARCH, Index.CREATE);
            SigsUtil.closeBdb();
        }
        Index.elapsed("build complete");

        // derive remaining positions for OPENSEARCH_INDEX
        String[] palIndex;
        try {
            palIndex = Index.getFileListing(new File(Cfg.OPENSEARCH_INDEX));
        } catch (Exception ex) {
            throw new RuntimeException(
                "Failed obtaining opensearch index directories: " + ex);
        }
        // The new index entries are placed after the preset ones; nextIndex is then set to the
        // count of entries plus NUM_PRESET_INDEX.
        Index.nextIndex = 2; // force certainty that nextIndex starts at 2
        Index.OSI_INDEX = Index.makeEntry(palIndex, Index.OPENSEARCH_FILES);    //new index entry defined in Index class
        Index.nextIndex = Index.OSI_INDEX.length + Index.NUM_PRESET_INDEX;  //matches back to mapping of location to index in Index class

        return br;
    }

    // Extension after the last '.', "" for well-known names without one, otherwise null
    static String getFileExtension(String fileName){
        // Only the position of the dot is taken from the lower-cased name, and the extension is
        // cut from the original, so its case is kept; for example "A.JAVA" gives "JAVA".
        int i = fileName.toLowerCase().lastIndexOf('.');
        String ext;

        // Step 1. look for common literal source naming conventions
        if (i == -1 || i == fileName.length() - 1){
            if (fileName.toLowerCase().startsWith("readme") || fileName.toLowerCase().startsWith("license")
                || fileName.toLowerCase().startsWith("licence") || fileName.toLowerCase().startsWith("copyright")
                || fileName.toLowerCase().startsWith("copying") || fileName.toLowerCase().startsWith("makefile")){
                ext = "";
            } else{
                ext = null;
            }
        }else{
            i++;                 // drop the '.' from ext
            ext = fileName.substring(i);
        }

        return ext;
    }

    private Field[] getMetadataFields(BdbFile file){
        // Each slot is filled by the index constant of its field, so the array order comes from
        // the OSI_* positions and not from the order of the assignments.
        Field[] f = new Field[NUM_OSI_ATTR];
        // file name
        f[OSI_FILE_NAME] = new Field("fname", file.getName(), Field.Store.YES, Field.Index.ANALYZED_NO_NORMS);
        // file id
        f[OSI_FILE_ID] = new Field(STR_FILE_ID, String.valueOf(file.getId()), Field.Store.YES, Field.Index.NO);
        // language
        f[OSI_LANGUAGE] = new Field(STR_LANGUAGE, file.getLanguage(), Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS);

        // sift out the smallest and largest release that file is tagged with
        long[] rIds = file.getReleaseIds();
        long hiId = 0;
        long loId = Long.MAX_VALUE;
        for(long rId : rIds){
            if (rId > hiId)
                hiId = rId;
            if (rId < loId)
                loId = rId;
        }
        // Only an empty release list leaves loId at Long.MAX_VALUE; both ids then become 0.
        if (loId == Long.MAX_VALUE){
            cntFileSkipped++;
            loId = 0;
        }

        // release column id
        f[OSI_HI_RELEASE_ID] = new Field(STR_HI_RELEASE_ID, String.valueOf(hiId), Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS);
        f[OSI_LO_RELEASE_ID] = new Field(STR_LO_RELEASE_ID, String.valueOf(loId), Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS);

        String s = "";
        long s3OuterFileId;

        // Highest release id
        try{
            SigsUtil.ReleaseRow row = sigs.getReleaseInfo(hiId);
            s = row.getReleaseFilePath();            // release file path
            s3OuterFileId = sigs.getOuterFileId(hiId);
        } catch (Exception ex){
            if (Cfg.IS_REPORTING)
                vEx.add(new Exception(file.getName() + " ("
                    + file.getId() + "), no metadata for release id " + hiId, ex));
            s3OuterFileId = 0;
        }

        f[OSI_HI_RELEASE_NAME] = new Field(STR_HI_RELEASE_NAME, s, Field.Store.YES, Field.Index.ANALYZED_NO_NORMS);
        f[OSI_HI_OUTER_FILE_ID] = new Field(STR_HI_OUTER_FILE_ID, String.valueOf(s3OuterFileId), Field.Store.YES, Field.Index.NO);

        s = "";
        // Lowest release id
        try{
            SigsUtil.ReleaseRow row = sigs.getReleaseInfo(loId);
            s = row.getReleaseFilePath();
            s3OuterFileId = sigs.getOuterFileId(loId);
        } catch (Exception ex){
            // With hiId 0 the high lookup has already reported the problem, so the low failure is
            // not reported again.
            if (Cfg.IS_REPORTING && !(hiId == 0)){
                vEx.add(new Exception(file.getName() + " ("
                    + file.getId() + "), no metadata for release id " + loId, ex));
            }
            s3OuterFileId = 0;
        }
        f[OSI_LO_RELEASE_NAME] = new Field(STR_LO_RELEASE_NAME, s, Field.Store.YES, Field.Index.ANALYZED_NO_NORMS);
        f[OSI_LO_OUTER_FILE_ID] = new Field(STR_LO_OUTER_FILE_ID, String.valueOf(s3OuterFileId), Field.Store.YES, Field.Index.NO);
        return f;
    }       
}
