/*
 * Runs Lucene searches for pages of results and starts index build, optimize and interrupt actions
 * through Index. searchMain fetches the top start+count hits, optionally sorted by a string field,
 * and fills the requested page. It either loads stored documents directly or hands each hit to a
 * FragmentWorker that runs on the shared executor through resolve. searchRegex turns a
 * space-separated string into required RegexQuery terms and delegates to searchMain. searchNoDups
 * parses the string with AND as the default operator and over-fetches hits. processNoDups then
 * folds adjacent hits that share an "fname" into one entry with a dups list. The build, optimize
 * and interrupt methods accept an id or a path, and any path is first turned into an index id
 * through Index.
 */
package com.solridex.search.index;

import com.solridex.search.product.ClosedException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.MapFieldSelector;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.regex.RegexQuery;
import org.apache.lucene.store.AlreadyClosedException;

public class SearchBean {
    private static final Log log =
        LogFactory.getLog(SearchBean.class);
    static boolean bWindows = System.getProperty("os.name")
            .startsWith("Windows");
    static int MAX_FIELD_LENGTH = Integer.MAX_VALUE;
    /**
     * Shared pool that resolve runs fragment workers on. The static block creates it only when the
     * system property "mode" is not "batch"; otherwise it stays null.
     */
    public static ExecutorService executor;

    static {
        if (!"batch".equals(System.getProperty("mode"))) {
            executor = Executors.newCachedThreadPool();
        }
        
        // The clause limit is a JVM-wide static in Lucene, so it applies to every BooleanQuery in
        // the process. Going past it raises TooManyClauses, which the search methods turn into a
        // "too broad" message.
        BooleanQuery.setMaxClauseCount(Cfg.MAX_CLAUSE_COUNT);
        
        if (!Cfg.PRODUCT) {
            log.info("There are " + Lang.NUM_LANGUAGE_INDEXES +
                    " language indexes.");
        }
    }

    /**
     * The obvious constructor is kept protected because you don't instantiate
     * this class directly.
     */
    protected SearchBean () {}

    // Runs all resolvers on the executor and waits until every one has finished.
    static void resolve (Executor e, Collection<Callable<Integer>> resolvers)
        throws InterruptedException, ExecutionException {
        // ExecutorCompletionService returns futures in the order they finish. Taking exactly
        // resolvers.size() results makes this return only after every task has finished. The first
        // task that fails ends the wait through ExecutionException. The Integer results are
        // discarded; the workers receive the SearchResult as a constructor argument.
        CompletionService<Integer> ecs =
            new ExecutorCompletionService<Integer>(e);
        Integer integer;

        for (Callable<Integer> s : resolvers)
            ecs.submit(s);
        for (int i = 0; i < resolvers.size(); ++i) {
            integer = ecs.take().get();
        }
    }

    public static SearchResult searchMain (int indexType, IndexSearcher searcher, Analyzer analyzer,
            Query query,
            int start,               // first query result wanted
            int count,               // number of documents wanted for this page of search results
            int fragments,           // number of text fragments needed from each document
            int fragmentSize,        // how long should the fragment be?
            int numBytesForHighlight,// how many bytes to process by highlighter?
            String tagStart,         // HTML tag used to emphasize query term
            String tagEnd) throws Exception {
        // Delegates with a null sortFieldName.
        return searchMain(indexType, searcher, analyzer, query, start, count, fragments, fragmentSize,
                numBytesForHighlight, tagStart, tagEnd, null);
    }

    // Returns one page of query results (e.g., 1-10, 11-20 etc), the total number of hits,
    // and, for each query result, the Document object and excerpt fields.
    public static SearchResult searchMain (int indexType, IndexSearcher searcher, Analyzer analyzer,
            Query query,
            int start,               // first query result wanted
            int count,               // number of documents wanted for this page of search results
            int fragments,           // number of text fragments needed from each document
            int fragmentSize,        // how long should the fragment be?
            int numBytesForHighlight,// how many bytes to process by highlighter?
            String tagStart,         // HTML tag used to emphasize query term
            String tagEnd,
            String sortFieldName) throws Exception {
        long beginPoint = System.currentTimeMillis();
        TopDocs hits;
        SearchResult sr;
        // A positive fragment count selects the worker path; zero or less loads stored documents
        // directly.
        boolean bFragments = fragments > 0;
        // start is advanced as hits are consumed, so the original offset is kept here for
        // setFirstDoc and setLastDoc.
        final int savStart = start;

        try {
            // Caps the request at SearchResult.MAX_FRAGMENTS (20); asking for 50 gives 20.
            if (bFragments && fragments > SearchResult.MAX_FRAGMENTS) {
                fragments = SearchResult.MAX_FRAGMENTS;
            }

            long point = System.currentTimeMillis();
            if (Util.NVL(sortFieldName).length() == 0) {
                // Lucene returns at most start+count top hits, so the page is the tail of
                // scoreDocs. For example, start 10 and count 10 asks for 20 hits and uses
                // positions 10 to 19.
                hits = searcher.search(query, count + start);
            } else {
                Sort sort;
                SortField sortField;
                // SortField.STRING orders hits by the term value of the named field instead of by
                // score.
                sortField = new SortField(sortFieldName, SortField.STRING);
                sort = new Sort(sortField);

                hits = searcher.search(query, count + start, sort);
            }

            // If only 14 hits come back for start 10 and count 10, docLen is min(10, 4) = 4. If 8
            // come back, it is -2 and is clamped to 0 below.
            int docLen = Math.min(count, hits.scoreDocs.length - start);
            if (docLen < 0) {
                docLen = 0;
            }

            final Document[] doc = new Document[docLen];

            // doc is passed in by reference, so filling doc[i] later fills the result. totalHits
            // counts every match, not just the fetched top hits.
            sr = new SearchResult(doc, start, hits.totalHits, query.toString());

            // Save query for selction within search.
            sr.previousQueries = new Query[1];
            // A single previous query keeps isWithinSearch false, because that check needs more
            // than one.
            sr.previousQueries[0] = query;

            if (bFragments) {
                point = System.currentTimeMillis();
                int i = 0;
                final List<Callable<Integer>> listWorkers = new ArrayList<Callable<Integer>>();

                while (i < docLen) {
                    Callable<Integer> worker;

                    // i is the slot in the result; hits.scoreDocs[start].doc is the Lucene id of
                    // the matching hit, and start moves in step with i.
                    worker = new FragmentWorker(i, hits.scoreDocs[start].doc, searcher, sr, analyzer);

                    ((FragmentWorker) worker).setHighlight(query, tagStart, tagEnd,
                            numBytesForHighlight, fragmentSize, fragments);
                    listWorkers.add(worker);

                    ++i;
                    ++start;
                }

                try {
                    // Blocks until every worker has finished or one has failed.
                    resolve(executor, listWorkers);
                } catch (ExecutionException ex) {
                    // The index was closed while the search was running.
                    if (ex.getCause() instanceof AlreadyClosedException) {
                        // A worker failing on a closed index surfaces as the cause of the
                        // ExecutionException and is turned into ClosedException.
                        throw new ClosedException("search cancelled, the index is no longer available");
                    } else if (ex.getCause() instanceof FileNotFoundException) {
                        String s = ex.getCause().getMessage();
                        int i1;

                        // Keeps the message only up to its first space and appends the
                        // explanation; "x.cfs (No such file)" becomes "x.cfs is referenced by the
                        // index but does not exist". A message without a space is thrown
                        // unchanged.
                        if ((i1 = (s.indexOf(" "))) != -1) {
                            s = s.substring(0, i1)
                                + " is referenced by the index but does not exist";
                        }
                        throw new Exception(s);
                    }
                        // Any other cause is logged and the ExecutionException is rethrown as it
                        // is.
                        log.info("resolve: " + ex);
                    throw ex;
                } catch (Exception ex) {
                        // Catches InterruptedException and other failures from resolve. Exceptions
                        // thrown inside the sibling ExecutionException handler are not caught
                        // here.
                        log.info("resolve: " + ex);
                    throw ex;
                }
            } else {
                // Only the opensearch index type restricts which stored fields are loaded. Every other type
                // passes null, which loads all stored fields.
                MapFieldSelector mfs;

                switch (indexType) {
                    case Index.OPENSEARCH_INDEX_TYPE:
                        mfs = FragmentWorker.mfs;
                        break;
                    case Index.PRODUCT_INDEX_TYPE:
                        mfs = null;
                        break;
                    default:
                        mfs = null;
                        break;
                }

                for (int i = 0; i < docLen; ++i) {
                    // Records the Lucene id in docNumber[i], parallel to doc[i].
                    sr.setDocNumber(i, hits.scoreDocs[start].doc);
                    doc[i] = searcher.doc(hits.scoreDocs[start].doc, mfs);

                    ++start;
                }
            }
        } catch (IOException ex) {
            // IOException passes through unchanged. TooManyClauses is unchecked and is rewrapped
            // with a user-facing message.
            throw ex;
        } catch(BooleanQuery.TooManyClauses ex) {
            throw new Exception ("Search is too broad, please narrow search",
                ex);
        }

        sr.setFirstDoc(savStart);
        // lastDoc comes from the requested count, not from docLen; start 10 and count 10 gives 19
        // even when fewer documents were loaded.
        sr.setLastDoc(savStart + count - 1);

        return sr;
    }
    
    public static SearchResult searchRegex (int indexType, IndexSearcher searcher, Analyzer analyzer,
        String searchString,
            int start,                // first query result wanted
            int count,                // number of documents wanted for this
            // page of search results
            int fragments,            // number of text fragments needed from
            // each document
            int fragmentSize,
            int numBytesForHighlight,
            String tagStart,
            String tagEnd) throws Exception {

        // Splits on runs of spaces; a leading space yields an empty first token. Each token
        // becomes a RegexQuery on "contents", and all are MUST, so a document has to match every
        // one.
        final String[] sa = searchString.split(" +");
        final Term[] terms = new Term[sa.length];
        for (int i = 0 ; i < terms.length ; i++)
            terms[i] = new Term("contents", sa[i]);
        final BooleanQuery bq = new BooleanQuery();
        for (Term term : terms)
            bq.add(new RegexQuery(term), BooleanClause.Occur.MUST);

        return searchMain(indexType, searcher, analyzer, bq, start, count, fragments, fragmentSize,
                numBytesForHighlight, tagStart, tagEnd);
    }

    static Object[] reverseArray (Object[] arr) {
        // Arrays.asList is a view backed by arr, so reversing the list also reverses arr in place;
        // toArray returns a new array.
        final List<Object> list = Arrays.asList(arr);
        Collections.reverse(list);
        return list.toArray();
    }

    /**
     * Unboxes each element; a null element throws NullPointerException.
     */
    static int[] toIntArray (final List<Integer> list) {
        int[] ret = new int[list.size()];

        for (int i = 0;i < ret.length;i++) {
            ret[i] = list.get(i);
        }
        return ret;
    }

    static SearchResult searchNoDups (IndexSearcher searcher,
            Analyzer analyzer,
            String searchString,
            int nextDoc,             // first query result wanted
            int count,               // number of documents wanted for this
                                     // page of search results
            int fragments,           // number of text fragments needed from
                                     // each document
            int fragmentSize,
            int numBytesForHighlight,
            String tagStart,
            String tagEnd) throws Exception {
        long beginPoint = System.currentTimeMillis();
        TopDocs hits;
        final boolean bFragments = fragments > 0;
        // Bare terms search "contents", and the AND operator makes each of them required.
        QueryParser parser = new QueryParser(Cfg.LUCENE_VERSION, "contents", analyzer); 

        parser.setDefaultOperator(QueryParser.AND_OPERATOR);

        Query query;
        BufferedReader reader = null;

        try {
            query = parser.parse(searchString);
        } catch (ParseException ex) {
            throw ex;
        }

        SearchResult sr = null;

        try {
            if (bFragments && fragments > SearchResult.MAX_FRAGMENTS) {
                fragments = SearchResult.MAX_FRAGMENTS;
            }

            log.info("****** " + searchString + " ******** " + nextDoc);

            long point = System.currentTimeMillis();

            // Complete page of displayed dups is expected.
            final int docCount = (nextDoc + count) << 3;

            hits = searcher.search(query, docCount);

            log.info("Dups time: " + ((System.currentTimeMillis() -
                    point) / 1000.0) + ", asked for " + docCount);

            // nextDoc is passed as processNoDups' start, which counts unique fname groups to skip,
            // not raw hits.
            sr = processNoDups(searcher, query, searchString, hits, count, nextDoc, bFragments);

            // Save query for selction within search.
            sr.previousQueries = new Query[1];
            sr.previousQueries[0] = query;

            int start = sr.getFirstDoc();

            if (bFragments) {
                point = System.currentTimeMillis();
                final List<Callable<Integer>> listWorkers =
                    new ArrayList<Callable<Integer>>();
                Callable<Integer> worker;
                int i = 0;

                while (i < sr.doc.length) {
                    // Unlike searchMain, the worker gets only its slot index, without a Lucene
                    // document id.
                    worker = new FragmentWorker(i, searcher, sr,
                            analyzer);
                    ((FragmentWorker)worker).setHighlight(query, tagStart,
                        tagEnd, numBytesForHighlight, fragmentSize, fragments);
                    listWorkers.add(worker);
                    ++i;
                    ++start;
                }
                try {
                    resolve(executor, listWorkers);
                } catch (Exception ex) {
                    log.info("resolve: " + ex);
                    // Every failure, including a closed index, is wrapped in a generic Exception
                    // here.
                    throw new Exception(ex);
                }
                
                log.info("Frag time: " + ((System.currentTimeMillis() -
                        point) / 1000.0));
            }
        } catch (IOException ex) {
                throw ex;
        } catch (BooleanQuery.TooManyClauses ex) {
            throw new Exception("Search is too broad, please narrow search",
                ex);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex0) {}
            }
        }

        log.info("Totl time: " + (System.currentTimeMillis() -
                beginPoint) / 1000.0);
        return sr;
    }

    /**
     * Only consecutive hits with equal "fname" are grouped. One pass skips start groups, the next
     * skips the rest of the last skipped group, the next collects up to count new groups with
     * their followers in dups, and the last attaches trailing duplicates of the final group.
     */
    static SearchResult processNoDups (IndexSearcher searcher,
            Query query,
            String searchString,
            TopDocs hits,
            int count,
            int start,
            boolean bFragments) throws Exception {
        List<Document> docList = new ArrayList<Document>();
        
        LinkedList<Integer> docNumberList = new LinkedList<Integer>();
        List<Explanation> explanationList = new ArrayList<Explanation>();
        final int savStart = start;
        
        int docListSize = 0;
        int explain = 0;

        @SuppressWarnings("unchecked") 
        final ArrayList<Document>[] dups = new ArrayList[Math.abs(count)];

        int nextDoc = 0;
        int uniqueDocs = 0;

        // An empty Document has no "fname", so get returns null and equals(null) is false; the
        // first hit always starts a new group.
        Document prevDoc = new Document();

        // With fnames A A B C C D and start 2, this pass counts A and then B and stops at position
        // 3, leaving prevDoc as B.
        while (uniqueDocs < start && nextDoc < hits.scoreDocs.length) {
            // The skip passes load documents with FragmentWorker.mfsFname; kept documents use
            // FragmentWorker.mfs.
            Document curDoc = searcher.doc(hits.scoreDocs[nextDoc].doc, FragmentWorker.mfsFname);

            if (!curDoc.get("fname").equals(prevDoc.get("fname"))) {
                ++uniqueDocs;
                prevDoc = curDoc;
            }
            ++nextDoc;
        }

        // Advance to next set of unique documents.
        while (nextDoc < hits.scoreDocs.length) {
            Document curDoc = searcher.doc(hits.scoreDocs[nextDoc].doc, FragmentWorker.mfsFname);

            if (!curDoc.get("fname").equals(prevDoc.get("fname"))) {
                break;
            }
            ++nextDoc;
        }

        // Reset so the first hit on the page takes the new-group branch.
        prevDoc = new Document();
        // firstDoc is a position in scoreDocs, not a group count; it is 3 in the example.
        int firstDoc = nextDoc;
                    
        // With count 2 the example collects C, adds the second C to dups[0], collects D and stops
        // with two entries.
        while (docListSize < count &&
               nextDoc < hits.scoreDocs.length) {
            Document curDoc = searcher.doc(hits.scoreDocs[nextDoc].doc, FragmentWorker.mfs);

            if (curDoc.get("fname").equals(prevDoc.get("fname"))) {
                // docListSize is at least 1 here, because the reset prevDoc forced the first
                // iteration into the new-group branch.
                if (dups[docListSize - 1] == null) {
                    dups[docListSize - 1] = new ArrayList<Document>();
                }
                dups[docListSize - 1].add(curDoc);
            } else {
                Integer docNumber = new Integer(hits.scoreDocs[nextDoc].doc);
                docNumberList.add(docNumber);

                prevDoc = curDoc;

                docList.add(curDoc);

                ++docListSize;
            }
            ++nextDoc;
        }

        // Save any remaining dups.
        while (nextDoc < hits.scoreDocs.length) {
            Document curDoc = searcher.doc(hits.scoreDocs[nextDoc].doc,
                    FragmentWorker.mfs);

            if (!curDoc.get("fname").equals(prevDoc.get("fname"))) {
                
                break;
            }
            if (dups[docListSize - 1] == null) {
                dups[docListSize - 1] = new ArrayList<Document>();
            }
            dups[docListSize - 1].add(curDoc);
            
            ++nextDoc;
        }
        final Document[] doc = new Document[docList.size()];
        docList.toArray(doc);
        
        Explanation[] explanation = new Explanation[explanationList.size()];
        explanationList.toArray(explanation);
        
        // Position in scoreDocs of the last hit consumed, including trailing duplicates.
        final int lastDoc = nextDoc - 1;

        // savStart, the number of groups skipped, becomes the result's start. The constructor's
        // docNumber and dups arrays are replaced just below.
        SearchResult sr = new SearchResult(doc, savStart, hits.totalHits,
                searchString);
        sr.setFirstDoc(firstDoc);
        sr.setLastDoc(lastDoc);
        // This array has count slots, which can be more than the number of documents found.
        sr.dups = dups;
        sr.docNumber = toIntArray(docNumberList);
        sr.explanation = explanation;
        
        return sr;
    }

    /**
     * Closes the reader before the searcher; IOExceptions are ignored, and null does nothing.
     */
    protected static void closeSearch (IndexSearcher mSearcher) {
        try {
            if (mSearcher != null) {
                mSearcher.getIndexReader().close();
                mSearcher.close();
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Create the index with the given id. The index directory must
     * be accessible from the application.
     *
     * @param  index Id of the index.
     */
    public static BuildResult build (int index) throws Exception {
        BuildResult br;

        // Index.initTime here and Index.elapsed after the build bracket the whole operation.
        Index.initTime();

        // The finally releases the CREATE lock for this id and calls SigsUtil.closeBdb whether or
        // not createIndex succeeds.
        LuceneIndex luc = Index.obtain(index, Index.CREATE, Index.GENERAL_INDEX_TYPE);

        try {
            br = luc.createIndex();
        } catch (Exception ex) {
            throw ex;
        } finally {
            Index.releaseLock(index, Index.CREATE);
            SigsUtil.closeBdb();
        }

        Index.elapsed("build complete");

        return br;
    }

    public static BuildResult build (String indexDir,
        String filesDir) throws Exception {
        BuildResult br;

        // Both directories must be non-empty before the path is turned into an index id.
        if (Util.NVL(indexDir).length() == 0 || Util.NVL(filesDir).length() == 0) {
            throw new Exception("A directory is invalid");
        }

        int indexId = Index.getIndexByPath(indexDir, filesDir);
        br = build(indexId);

        return br;
    }
    
    /**
     * Optimize entire index.
     *
     * @param  index Id of the index.
     */
    public static void optimize (int index) throws Exception {
        // The UPDATE lock is released in the finally, even when optimizeIndex throws.
        LuceneIndex luc = Index.obtain(index, Index.UPDATE, Index.GENERAL_INDEX_TYPE);

        try {
            luc.optimizeIndex(index);
        } catch (Exception ex) {
            throw ex;
        } finally {
            Index.releaseLock(index, Index.UPDATE);
        }
    }

    public static void optimize (String indexDir) throws Exception {
        // Looks up the index by indexDir alone, passing null for the files directory.
        int index = Index.getIndexByPath(indexDir, null);
        optimize(index);
    }

    public static boolean interrupt (int index) {
        return Index.interrupt(index);
    }

    public static boolean interrupt (String indexDir)
        throws Exception {
        int index = Index.getIndexByPath(indexDir, null);
        return interrupt(index);
    }

    public static String[] getIndexNames () {
        return Index.getIndexDirs();
    }
}
