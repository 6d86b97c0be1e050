/*
 * Serializable result of one search request: the overall hit count, the index of the first
 * returned hit, how many hits were returned, the query text and the documents for this page.
 */
package com.solridex.search.api;

import java.io.Serializable;

/**
 * Main query return type from Product
 */
@SuppressWarnings("unused")
public class QueryComplete implements Serializable
{
    private int totalHits;
    private int start;
    private int hits;
    private String query;
    private ProductDocument[] productDocuments;

    // Return true if we have more hits remaining to return
    public boolean haveMore()
    {
        // For example, start 20 with 10 hits out of 45 total gives 30 < 45, so more hits remain;
        // start 40 with 5 hits gives 45, which ends paging.
        return (start + hits < totalHits);
    }

    public int getTotalHits()
    {
        return totalHits;
    }

    public void setTotalHits(int totalHits)
    {
        this.totalHits = totalHits;
    }

    public int getStart()
    {
        return start;
    }

    public void setStart(int start)
    {
        this.start = start;
    }

    public int getHits()
    {
        return hits;
    }

    public void setHits(int hits)
    {
        this.hits = hits;
    }

    public String getQuery()
    {
        return query;
    }

    public void setQuery(String query)
    {
        this.query = query;
    }

    public ProductDocument[] getProductDocuments()
    {
        return productDocuments;
    }

    public void setProductDocuments(ProductDocument[] productDocuments)
    {
        this.productDocuments = productDocuments;
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("totalHits: " + totalHits + ", start: " + start + ", hits: " +hits  + ", query: " + query + "<br>");
        // Numbers each document from start so its label matches its rank in the full result list,
        // and builds HTML with <br> breaks and bold file names. productDocuments, and each
        // document's fragments and matches, must be non-null for these loops.
        int counter = start;
        for (ProductDocument pd : productDocuments) {
           sb.append(counter++ + ")  <b>" + pd.getFileName() + "</b> (" + pd.getFilePath() + ")" + "<br>");
           for (String s : pd.getFragments())
              sb.append("- " + s + "<br>");
           for (Match m : pd.getMatches())
              sb.append("Term: " + m + "<br>");
        }
        return sb.toString();
    }
}
