/*
 * Runs full-text searches over Lucene indexes and fetches or highlights the text of hits. search
 * reads a prefix on the query string to choose a regex search, a per-workspace product search
 * through ProductSearch, or a phrase rewrite. decideLanguage then picks the index searcher and may
 * append a language term before SearchBean runs the query. One analyzer, fixed when the class
 * loads, is shared by query parsing, searching and highlighting. The async methods wrap the same
 * arguments in ZSearchRequest, submit it to a shared cached thread pool and return a Future that
 * the caller later polls or waits on.
 */
package com.solridex.search.index;

import com.solridex.search.analyze.ExeAnalyzer;
import com.solridex.search.analyze.PalStandardAnalyzerV2;
import com.solridex.search.api.ProductSearch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.NullFragmenter;
import org.apache.lucene.search.highlight.QueryScorer;

public class ZSearcher
{
  private static final Log log = LogFactory.getLog(ZSearcher.class);
  /**
   * Shared by every async request. A cached pool starts a new thread when no idle one is free, so
   * concurrent searches are not queued behind each other.
   */
  static ExecutorService lookAheadExecutor;
  /**
   * Set once by the static block below and read by every parse, search and highlight, so results
   * depend on the configuration seen at class load.
   */
  static Analyzer analyzer;

  static {
    lookAheadExecutor = Executors.newCachedThreadPool();

    // Outside product mode the choice is always PalAnalyzer. In product mode Cfg.ANALYZER names
    // one, and an unrecognised or null name falls through to PalStandardAnalyzer.
    if (!Cfg.PRODUCT)
      analyzer = new PalAnalyzer();
    else if ("v1".equals(Cfg.ANALYZER))
      analyzer = new PalStandardAnalyzer();
    else if ("exe".equals(Cfg.ANALYZER))
      analyzer = new ExeAnalyzer();
    else if ("v2".equals(Cfg.ANALYZER))
      analyzer = new PalStandardAnalyzerV2();
    else if ("product".equals(Cfg.ANALYZER))
      analyzer = new ProductAnalyzer();
    else if ("standard".equals(Cfg.ANALYZER))
      analyzer = new StandardAnalyzer(Cfg.LUCENE_VERSION);
    else
      analyzer = new PalStandardAnalyzer();
  }

  /**
   * All members are static, and this package-private constructor only allows instances inside the
   * package.
   */
  ZSearcher() 
  {
  }

  /**
   * The first one or two characters choose the mode. A string that matches none of the prefix
   * tests goes to the common path at the end. There it is parsed against the contents field with
   * AND as the default operator, so "foo bar" needs both terms.
   */
  public static SearchResult search(String searchString, int start, int count,
    int fragments, int fragmentSize, int numBytesForHighlight, String tagStart, String tagEnd,
    int langCode) throws Exception
  {
    // A '*' followed by a space marks a regex search, so "* ab.c" sends "ab.c" to searchRegex.
    if (searchString.charAt(0) == '*' && searchString.charAt(1) == ' ') {
      // A regex search with no language code uses Java instead of the default index.
      if (langCode == -1)
        langCode = Lang.LJAVA;
      return searchRegex(searchString.substring(2), start, count, fragments, fragmentSize,
        numBytesForHighlight, tagStart, tagEnd, langCode);
    }
    else if (Cfg.PRODUCT && searchString.charAt(0) == '!') {
      // Search of product
      // First option is either '*' for regex, number for type, or ' ' for none
      boolean isRegex = searchString.charAt(1) == '*';
      // Example: "!3 ws foo bar" gives options 3, saved "!3" and sa {"ws", "foo bar"}. With '*'
      // the value computed here is unused, because only the regex branch runs.
      int options = searchString.charAt(1) == ' ' ? 0 : searchString.charAt(1) - '0';
      String saved = searchString.substring(0, 2);
      searchString = searchString.substring(2);
      // The limit of 2 keeps everything after the workspace name, including its inner spaces, as
      // the query.
      String sa[] = searchString.trim().split(" +", 2);  // handles more than one space, if found
      String indexDir = workspaceIndexDir(sa[0]);
      searchString = sa[1];
      // The words closeSearcher and closeSearchers are commands rather than queries. They release
      // one workspace's searcher or all of them and return an empty result.
      if ("closeSearcher".equals(sa[1])) {
        ProductSearch.closeSearcher(indexDir);
        return new SearchResult(new Document[0], 0, 0, "");
      }
      else if ("closeSearchers".equals(sa[1])) {
        ProductSearch.closeSearchers();
        return new SearchResult(new Document[0], 0, 0, "");
      }
      else {
        SearchResult sr;
        if (isRegex)
          sr = ProductSearch.searchRegex(indexDir, searchString, start, count, fragments, fragmentSize, 
            numBytesForHighlight, tagStart, tagEnd);
        else
          sr = ProductSearch.searchOld(indexDir, searchString, start, count, fragments, fragmentSize, 
            numBytesForHighlight, tagStart, tagEnd, options);
        // Rebuilds the reported query from its parts, so "!3   ws foo" is reported as "!3 ws foo".
        sr.setQuery(saved.trim() + " " + sa[0] + " " + sa[1]);
        return sr;
      }
    }
    else if (!Cfg.PRODUCT && searchString.charAt(0) == '%') {
      // non product spec queries
      searchString = searchString.substring(2);
      if (searchString.charAt(0) != '"') {
        // No double quotes: escape string and enclose in double quotes to make phrase query
        searchString = QueryParser.escape(searchString);
        searchString = "\"" + searchString + "\"";
      }
      else if (searchString.charAt(searchString.length() - 1) == '"'){
        // Double quotes at beginning and end:  escape interior string and enclose in double quotes
        searchString = "\"" + QueryParser.escape(searchString.substring(1, searchString.length() - 1)) + "\"";
      }
      // Otherwise leave it as is - query is surrounded by double quotes or quotes are embedded in string
    }

    // The one-element array acts as an out-parameter. decideLanguage stores the chosen searcher in
    // is[0] and returns the possibly extended query.
    IndexSearcher is[] = new IndexSearcher[1];
    searchString = decideLanguage(is, searchString, langCode);
    QueryParser parser =
      new QueryParser(Cfg.LUCENE_VERSION, "contents", analyzer);
    parser.setDefaultOperator(QueryParser.AND_OPERATOR);
    Query query;
    try {
      query = parser.parse(searchString);
    } catch (ParseException ex) {
      throw ex;
    }

    // The parsed query is passed on, so any lang: term added above is already a required AND
    // clause.
    SearchResult sr = SearchBean.searchMain(Index.OPENSEARCH_INDEX_TYPE, is[0], analyzer, query, start, 
      count, fragments, fragmentSize, numBytesForHighlight, tagStart, tagEnd);
    return sr;
  }
  
  /**
   * Both paths are resolved canonically, and the workspace must lie strictly under the base
   * directory. Names such as "..", "../other" or an empty name therefore raise
   * IllegalArgumentException. The returned path is built from the name as given, so "proj" gives
   * the base path plus "/proj/index".
   */
  private static String workspaceIndexDir(String workspace) throws IOException
  {
    File base = new File("c:/vendor_trunk/Workspaces").getCanonicalFile();
    File dir = new File(base, workspace).getCanonicalFile();
    if (!dir.getPath().startsWith(base.getPath() + File.separator)) {
      throw new IllegalArgumentException("Invalid workspace name: " + workspace);
    }
    return "c:/vendor_trunk/Workspaces/" + workspace + "/index";
  }

  private static String decideLanguage(IndexSearcher is[], String query, int langCode)
  {
    // Use language index or default if no language code
    if (langCode == -1) {
      // Language -1 selects the default OpenSearch searcher and leaves the query unchanged.
      is[0] = OpenSearchIndex.osiSearcher;
    }
    else {
      // Several languages can map to one index slot. If langCode maps to Lang.iMisc, "foo" becomes
      // "foo lang:" followed by the entry Lang.LANGUAGES[langCode].
      int index = OpenSearchIndex.langMap.findIndexFromLanguage(langCode);
      // The misc index is treated as shared by several languages, so the query is narrowed with a lang:
      // term for the requested language.
      if (index == Lang.iMisc)
        // Add language term to the query
        query = query + " lang:" + Lang.LANGUAGES[langCode];
      is[0] = Lang.langIndexSearcher[index];
    }
    return query;
  }

  public static SearchResult searchRegex(String query, int start, int count,
   int fragments, int fragmentSize, int numBytesForHighlight, 
    String tagStart, String tagEnd, int langCode)
  throws Exception
  {
    // Null means no query is in progress, and the message tells the caller to start a new search.
    if (query == null) {
      throw new Exception(
        "There is no current query.  You must begin a new one.");
    }

    // Use language index or default if no language code
    IndexSearcher is[] = new IndexSearcher[1];
    // No QueryParser step applies here. A lang: suffix added for the misc index becomes part of
    // the regex string that SearchBean receives.
    query = decideLanguage(is, query, langCode);
    
    SearchResult sr = SearchBean.searchRegex(Index.OPENSEARCH_INDEX_TYPE, is[0], analyzer,
      query, start, count, fragments, fragmentSize, numBytesForHighlight,
      tagStart, tagEnd);
    return sr;
  }
  
  /**
   * Unlike search, this method interprets no prefix characters. After the language step the string
   * goes straight to SearchBean.searchNoDups, which takes no index type argument.
   */
  public static SearchResult searchNoDups(String query, int start, int count,
    int fragments, int fragmentSize, int numBytesForHighlight, 
    String tagStart, String tagEnd, int langCode)
  throws Exception
  {
    if (query == null) {
      throw new Exception(
        "There is no current query.  You must begin a new one.");
    }
    // Use language index or default if no language code
    IndexSearcher is[] = new IndexSearcher[1];
    query = decideLanguage(is, query, langCode);

    SearchResult sr = SearchBean.searchNoDups(is[0], analyzer, 
      query, start, count, fragments, fragmentSize, numBytesForHighlight,
      tagStart, tagEnd);
    return sr;
  }

  /**
   * The query is parsed again with the shared analyzer, so the scorer sees the same terms that the
   * search used.
   */
  public static String highLight(String searchString, long fId, int docNumber, 
     String tagStart, String tagEnd, int highlightChars, int language)
  throws Exception
  {
    QueryParser parser = new QueryParser(Cfg.LUCENE_VERSION, "contents", analyzer);
    parser.setDefaultOperator(QueryParser.AND_OPERATOR);
    Query query = parser.parse(searchString);
    PalFormatter formatter = new PalFormatter(tagStart, tagEnd);
    IndexSearcher is = language == -1 ? OpenSearchIndex.getIndexSearcher() : OpenSearchIndex.getIndexSearcher(language);
    QueryScorer scorer = new QueryScorer(query, "contents");
    Highlighter highlighter = new Highlighter(formatter, scorer);
    // NullFragmenter keeps the text as one fragment, so getBestFragment returns the whole text
    // with matches wrapped in tagStart and tagEnd. Analysis stops after highlightChars characters.
    highlighter.setTextFragmenter(new NullFragmenter());
    highlighter.setMaxDocCharsToAnalyze(highlightChars);
    String text = is.doc(docNumber).get("contents");
    // An empty stored contents field means the text must be read from the stored file by its id.
    if (text.length() == 0) {
      // Contents field has no data: read the original file text instead
      log.info("ZSearcher.hightLight: Text contents has no data, file id " + fId +
        ", doc number " + docNumber);
      // getTextFile reads whole 8192-character chunks, so this text can run past highlightChars by
      // less than one chunk.
      text = getTextFile(new BdbFile(fId), highlightChars, "UTF-8");
    }
    String result = highlighter.getBestFragment(analyzer, "contents", text);
    // getBestFragment gives null when no query term matches, and the unmarked text is then
    // returned instead.
    if (result == null) {
      result = text;
    }
    return result;
  }

  public static String getContents(int docNumber, int language) throws Exception
  {
    IndexSearcher is = language == -1 ? 
      OpenSearchIndex.getIndexSearcher() : OpenSearchIndex.getIndexSearcher(language);
    // FragmentWorker.mfsContents is passed as the field selector when the document is loaded, and
    // the stored contents field is returned.
    return (is.doc(docNumber, FragmentWorker.mfsContents)).get("contents");    
  }

  public static String getFileUrl(long fileId) 
  {
    // Integer division spreads files over directories. File 60000 lands in directory 2 (60000 /
    // 25000) under its own id.
    return "http://sources-bucket.example/" + (fileId / 25000L) + "/" + fileId;
  }

  public static String getNbhoodUrl(long outerFileId)
  {
    // Uses the same bucketing as getFileUrl: outer file 24999 falls in directory 0 and 25000 in
    // directory 1.
    long s3Dir = outerFileId / 25000L;
    return "http://nbhood-bucket.example/" + s3Dir + "/" + outerFileId;
  }

  public static String getNbhoodUrlByRelease(long releaseId) throws Exception
  {
    // SigsUtil maps the release to its outer file id before the URL is built.
    return getNbhoodUrl(new SigsUtil().getOuterFileId(releaseId));
  }

  public static String getTextFile(long fileId) throws IOException
  {
    // A limit of Integer.MAX_VALUE lets the loop run until the stream ends.
    return getTextFile(new BdbFile(fileId), Integer.MAX_VALUE, "UTF-8");
  }

  public static String getTextFile(File file) throws IOException
  {
    return getTextFile(file, Integer.MAX_VALUE, "UTF-8");
  }

  public static String getTextFile(File file, String encoding) throws IOException
  {
    return getTextFile(file, Integer.MAX_VALUE, encoding);
  }

  public static String getTextFile(File file, int readLimit, String encoding) throws IOException
  {
    InputStream is;
    // A BdbFile supplies its own stream, and any other File is opened from disk.
    if (file instanceof BdbFile) {
      is = ((BdbFile) file).getStream();
    }
    else {
      is = new FileInputStream(file);
    }
    StringBuilder sb = new StringBuilder(8192);
    BufferedReader reader = new BufferedReader(new InputStreamReader(is, encoding));
    char buf[] = new char[8192];
    int numRead = 0;
    int count = 0;
    try {
      // The limit is checked only after a whole chunk is appended, so the text can exceed
      // readLimit by up to 8191 characters. A readLimit of 0 or less still returns the first
      // chunk, and an empty stream gives "".
      while ((numRead = reader.read(buf)) != -1) {
        sb.append(buf, 0, numRead);
        count += numRead;
        if (count >= readLimit)
          break;
      }
    } catch (IOException ex) {
      throw ex;
    } finally {
      // Closing the BufferedReader also closes the underlying stream, on success and on failure.
      reader.close();
    }
    return sb.toString();
  }

  public static Future<SearchResult> searchAsync(
    String query, int start, int count, int fragmentNumber,
    int fragmentSize, int highlightChars, String tagStart, String tagEnd,
    int language) throws Exception {

    // The null check runs on the calling thread, so a missing query fails at once instead of
    // inside the Future.
    if (query == null) {
      throw new Exception("There is no current query.  You must begin a new one.");
    }
    ZSearchRequest searchRequest =
      new ZSearchRequest(query, start, count, fragmentNumber,
      fragmentSize, highlightChars, tagStart, tagEnd, language, false);
    // Exceptions thrown by the search surface only when the Future is read, wrapped in
    // ExecutionException.
    Future<SearchResult> future = lookAheadExecutor.submit(searchRequest);
    return future;
  }

  public static Future<SearchResult> searchNoDupsAsync(
    String query, int start, int count, int fragmentNumber,
    int fragmentSize, int highlightChars, String tagStart, String tagEnd,
    int language) throws Exception
  {

    if (query == null) {
      throw new Exception("There is no current query.  You must begin a new one.");
    }
    // The true flag makes the task call searchNoDups instead of search.
    ZSearchRequest searchRequest =
      new ZSearchRequest(query, start, count, fragmentNumber,
      fragmentSize, highlightChars, tagStart, tagEnd, language, true);
    Future<SearchResult> future = lookAheadExecutor.submit(searchRequest);
    return future;
  }

  public static SearchResult getAsyncSearchResult(Future<SearchResult> f)
    throws Exception {
    // Blocks until the task finishes. A failed search is rethrown as ExecutionException and a
    // cancelled one as CancellationException.
    return f.get();
  }

  public static boolean dismissAsyncSearch(Future<SearchResult> f) {
    return false;
  }

  public static boolean isAsyncSearchDone(Future<SearchResult> f) {
    // Does not block, and also returns true once the task has failed or been cancelled.
    return f.isDone();
  }
}
