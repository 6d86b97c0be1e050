/*
 * Loads one search hit's stored document, gets its full text and writes highlighted fragments into
 * the shared SearchResult arrays at slot docIndex. A worker is built with one of the two
 * constructors, then setHighlight must run to set the highlighter and fragment limits, and only
 * then call, which fills sr.doc and sr.fragment for that slot. The static bFTV flag, shared by
 * every worker, chooses between the classic Highlighter and the FastVectorHighlighter. Each worker
 * writes only its own docIndex slot.
 */
package com.solridex.search.index;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.MapFieldSelector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.highlight.Fragmenter;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleFragmenter;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;
import org.apache.lucene.search.vectorhighlight.BaseFragmentsBuilder;
import org.apache.lucene.search.vectorhighlight.FastVectorHighlighter;
import org.apache.lucene.search.vectorhighlight.FieldQuery;
import org.apache.lucene.search.vectorhighlight.FragListBuilder;
import org.apache.lucene.search.vectorhighlight.FragmentsBuilder;
import org.apache.lucene.search.vectorhighlight.ScoreOrderFragmentsBuilder;
import org.apache.lucene.search.vectorhighlight.SimpleFragListBuilder;

import com.solridex.search.api.ProductSearch;

public class FragmentWorker implements Callable<Integer> {
  
  /**
   * When false, setHighlight builds a classic Highlighter with a QueryScorer; when true, it builds
   * a FastVectorHighlighter and its FieldQuery instead.
   */
  static boolean bFTV = false;
  private int docIndex;
  private int docNumber;
  private SearchResult sr;
  private IndexSearcher searcher;
  private Highlighter highLighter;
  private FastVectorHighlighter ftv;
  private FieldQuery fq;
  private int fragSize;
  private int fragNum;
  private boolean bDups;
  private int highlightChars;
  private Analyzer analyzer;
  static MapFieldSelector mfsFname = new MapFieldSelector(
      new String[]{"fname"});
  static MapFieldSelector mfsContents = new MapFieldSelector(
      new String[]{"contents"});
  /**
   * Filled by the static block below before mfs is built, because static initializers run in
   * textual order.
   */
  static List<String> mfsList = new ArrayList<String>();
  static {
    mfsList.add("fId");
    mfsList.add("fname");
    mfsList.add("lorid");
    mfsList.add("rId");
    mfsList.add("loofid");
    mfsList.add("ofId");
    mfsList.add("lorname");
    mfsList.add("rname");
    mfsList.add("lang");
  }
  static MapFieldSelector mfs = new MapFieldSelector(mfsList);


  /**
   * Takes the document number directly; bDups stays false, so call records docNumber into sr
   * through setDocNumber.
   */
  FragmentWorker(int docIndex, int docNumber, IndexSearcher searcher, SearchResult sr,
      Analyzer analyzer) {
    this.docIndex = docIndex;
    this.docNumber = docNumber;
    this.searcher = searcher;
    this.sr = sr;
    this.analyzer = analyzer;
  }

  /**
   * Reads the document number already held in sr.docNumber and sets bDups, so call does not write
   * it back.
   */
  FragmentWorker(int docIndex, IndexSearcher searcher, SearchResult sr, Analyzer analyzer) {
    this.docIndex = docIndex;
    this.docNumber = sr.docNumber[docIndex];
    this.searcher = searcher;
    this.sr = sr;
    this.analyzer = analyzer;
    this.bDups = true;
  }

  static FastVectorHighlighter getHighlighter() {
    FragListBuilder fragListBuilder = new SimpleFragListBuilder();
    FragmentsBuilder fragmentBuilder = new ScoreOrderFragmentsBuilder(
        BaseFragmentsBuilder.COLORED_PRE_TAGS, BaseFragmentsBuilder.COLORED_POST_TAGS);
    // The two true flags turn on phrase highlighting and field matching in the
    // FastVectorHighlighter.
    FastVectorHighlighter fastVectorHighlighter = new FastVectorHighlighter(true, true,
        fragListBuilder, fragmentBuilder);
    return fastVectorHighlighter;
  }

  static FastVectorHighlighter getHighlighter(String[] tagStart, String[] tagEnd) {
    FragListBuilder fragListBuilder = new SimpleFragListBuilder();
    FragmentsBuilder fragmentBuilder = new ScoreOrderFragmentsBuilder(tagStart, tagEnd);
    FastVectorHighlighter fastVectorHighlighter = new FastVectorHighlighter(true, true,
        fragListBuilder, fragmentBuilder);
    return fastVectorHighlighter;
  }

  /**
   * fragSize is the fragment length in characters given to SimpleFragmenter, fragNum is the most
   * fragments call asks for, and numBytesForHighlight caps how much text is analysed.
   */
  void setHighlight(Query query, String tagStart, String tagEnd, int numBytesForHighlight,
      int fragSize, int fragNum) {
    this.fragSize = fragSize;
    this.fragNum = fragNum;
    this.highlightChars = numBytesForHighlight;

    if (!bFTV) {
      SimpleHTMLFormatter formatter = new PalFormatter(tagStart, tagEnd);

      QueryScorer qs = new QueryScorer(query, this.searcher.getIndexReader(), Extractor.STR_CONTENTS);
      // Expanding multi-term queries lets wildcard and prefix queries be rewritten into terms, so
      // their matches are highlighted too.
      qs.setExpandMultiTermQuery(true);
      highLighter = new Highlighter(formatter, qs);
      
      Fragmenter fragmenter = new SimpleFragmenter(fragSize);
      highLighter.setTextFragmenter(fragmenter);
      // Limits the number of characters analysed for highlighting.
      highLighter.setMaxDocCharsToAnalyze(numBytesForHighlight);
    } else {
      ftv = getHighlighter(new String[]{tagStart}, new String[]{tagEnd});
      fq = ftv.getFieldQuery(query);
    }
  }

  int getDocIndex() {
    return docIndex;
  }

  /**
   * Always returns null; the results are left in sr.doc[docIndex] and sr.fragment[docIndex].
   */
  public Integer call() throws Exception {
    if (!bDups) {
      sr.setDocNumber(docIndex, docNumber);
    }
    sr.doc[docIndex] = searcher.doc(docNumber);

    String[] sa = sr.doc[docIndex].getValues(Extractor.STR_CONTENTS);
    String s = "";
    if (sa.length == 0) { // This is not an error. PSE has no contents but fpath in the index.
      // When contents are not stored, the text is reread from the file named by the first fpath
      // value, in the encoding of its ftype (UTF-8 when it has none).
      sa = searcher.doc(docNumber).getValues("fpath");
      File f = new File(sa[0]);
      String ftype = sr.doc[docIndex].get("ftype");
      s = ZSearcher.getTextFile(f, ftype == null ? "UTF-8" : ProductSearch.typeToEncoding(ftype, sa[0]));
    } else {
      // Several stored values are joined with no separator, so ["ab", "cd"] gives "abcd".
      for (String str : sa) {
        s += str;
      }
    }

    // Returns at most fragNum fragments, scored against the contents field of the query.
    sr.fragment[docIndex] = highLighter.getBestFragments(analyzer, Extractor.STR_CONTENTS, s, fragNum);

    // The contents field is replaced by the length of the text.
    sr.doc[docIndex].removeFields(Extractor.STR_CONTENTS);
    // The value is stored but not indexed; for a 1200-character text, contents becomes "1200".
    sr.doc[docIndex].add(new Field(Extractor.STR_CONTENTS, String.valueOf(s.length()), Field.Store.YES, Field.Index.NO));
    return null;
  }
}
