/*
 * Packages the arguments of one search so that it can run on another thread. ZSearcher's async
 * methods build an instance and submit it to an executor. call() then passes the stored values to
 * ZSearcher.searchNoDups or ZSearcher.search.
 */
package com.solridex.search.index;

import java.util.concurrent.Callable;

public class ZSearchRequest implements Callable<SearchResult>
{
  private String query;
  private int start;
  private int count;
  private int fragmentNumber;
  private int fragmentSize;
  private int highlightChars;
  private String tagStart;
  private String tagEnd;
  private int language;
  private boolean isRemoveDups;

  public ZSearchRequest(String query, int start, int count, int fragmentNumber, int fragmentSize,
    int highlightChars, String tagStart, String tagEnd, int language, boolean isRemoveDups)
  {
    this.query = query;
    this.count = count;
    this.start = start;
    this.fragmentNumber = fragmentNumber;
    this.fragmentSize = fragmentSize;
    this.highlightChars = highlightChars;
    this.tagStart = tagStart;
    this.tagEnd = tagEnd;
    this.language = language;
    this.isRemoveDups = isRemoveDups;
  }

  /**
   * The flag picks the path. search honours the '*', '!' and '%' prefixes and parses the query,
   * while searchNoDups passes the raw string on after only the language step.
   */
  public SearchResult call() throws Exception
  {
    // Execute search
    try {
      SearchResult sr;
      if (isRemoveDups)
        sr = ZSearcher.searchNoDups(query, start, count, fragmentNumber, fragmentSize,
          highlightChars, tagStart, tagEnd, language);
      else
        sr = ZSearcher.search(query, start, count, fragmentNumber, fragmentSize,
          highlightChars, tagStart, tagEnd, language);
      return sr;
    } catch (Exception ex) {
      throw ex;
    }
  }
}
