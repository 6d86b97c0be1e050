/*
 * Lucene SearcherWarmer whose warm method does no work, so each searcher is left as it was;
 * setIndexDir only stores a path.
 */
package com.solridex.search.product;

import java.io.IOException;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SearcherWarmer;

class MySearcherWarmer implements SearcherWarmer{
  private String indexDir;
  public void warm(IndexSearcher searcher) throws IOException {
  }
  void setIndexDir(String indexDir) {
    this.indexDir = indexDir;
  }

}
