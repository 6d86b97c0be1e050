package com.solridex.search.index;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

/**
 * This class contains the search result information.
 */

public class SearchResult implements Serializable {
    private static final Log log = LogFactory.getLog(SearchResult.class);
    private static final long serialVersionUID = 1;
    /**
     * Upper bound on fragments per document. A larger request to the search methods is clamped to
     * this value.
     */
    public static final int MAX_FRAGMENTS = 20;
    public static final int EXPLAIN = -99;
    
    public Document[] doc;
    
    /** One or more fragments from the document's contents tagged with emphasis tags. */
    public String[][] fragment;

    public int[] docNumber;

    /** The total number of results the query expression resulted in. */
    private int totalHits;

    /** The zero-based index offset into the results of where the documents in
     *  this object begin. */
    private int start;

    /** The number of documents in this result set. */
    private int docCount;
    public Explanation[] explanation;
    /**
     * Parallel to doc. dups[i] holds the later consecutive hits sharing doc[i]'s "fname", or null
     * when there are none. searchNoDups replaces this array with one sized by count.
     */
    public ArrayList<Document>[] dups;

    IndexSearcher indexSearcher;
    Query[] previousQueries;
    
    /** The original query string */
    private String query;

    /**
     * These values are -1 until set. In the duplicate-collapsing search they hold raw hit
     * positions, including duplicates, not page slots.
     */
    private int firstDoc;
    private int lastDoc;
    

    public SearchResult (Document[] doc, int start, int totalHits, String query) {
        this.doc = doc;
        this.docCount = doc.length;
        this.docNumber = new int[doc.length];
        this.start = start;
        this.totalHits = totalHits;
        this.query = query;

        // Each slot starts as an empty array, not null, so getFragments returns an empty array for
        // documents that were not highlighted.
        fragment = new String[doc.length][0];
        this.explanation = new Explanation[0];

        this.previousQueries = new Query[0];
        lastDoc = -1;
        firstDoc = -1;
        
        // Unchecked generic array creation. All elements start as null.
        dups = new ArrayList[doc.length];
    }

    void setIndexSearcher (IndexSearcher indexSearcher) {
        this.indexSearcher = indexSearcher;
    }

    IndexSearcher getIndexSearcher () {
        return indexSearcher;
    }

    void setPreviousQueries (Query[] previousQueries) {
        this.previousQueries = previousQueries;
    }

    Query[] getPreviousQueries () {
        return previousQueries;
    }

    /** Returns the nth document in this result set.
     * 
     * @param n Zero based document index.
     * @return The n index Lucene document from the index.
     */
    public Document getDocument (int n) {
        return doc[n];
    }

    public int getDocNumber (int n) {
        return docNumber[n];
    }

    public String[] getFragments (int n) {
        return fragment[n];
    }

    public String getExplanation (int n) {
        return explanation[n].toHtml();
    }

    /** Returns the total number of results the query expression
     * resulted in. Note that this number may be different than the
     * number of documents in this set because the presentation of
     * the results in split into pages.
     * 
     * @return Total number of documents found by the query.
     */
    public int getTotalHits () {
        return totalHits;
    }

    /**
     * Returns the start value passed as an argument to the search routine.
     * This is the zero based index offset into the overall results of the
     * first doc in this set.
     * 
     * @return Zero based offset into query hits.
     */
    public int getStart () {
        return start;
    }

    /**
     * Returns the query string used for this search.
     * 
     * @return Query string.
     */
    public String getQuery () {
        return query;
    }

    /**
     * Returns the total number of retrieved documents not the number of hits but the number of document
     * that is actually returned.
     * 
     * @return Number documents returned by the query.
     */
    public int getHits () {
        return docCount;
    }

    /** Gets a field from the n-th document
     *
     * @param n The zero based document number.
     * @param field The field to be returned.  This field must be tagged as stored
     * or the result may be null.
     * @return String value for field or "" (empty string) if it does not exist.
     */
    public String get (int n, String field) {
        String s;

        if ((s = doc[n].get(field)) == null) {
            s = "";
        }
        return s;
    }

    public int[] getIntArray (int n, String field) {
        byte[] objData;
        int[] arr = new int[0];

        objData = doc[n].getBinaryValue(field);
        try {
            if (objData != null) {
                ObjectInputStream in = new ObjectInputStream(
                        new ByteArrayInputStream(objData));
                try {
                    // Expects the field to hold a Java-serialized int[]. A missing field gives an
                    // empty array, and any read or cast failure is logged and also gives an empty
                    // array.
                    arr = (int[])in.readObject();
                } finally {
                    in.close();
                }
            } else {
                arr = new int[0];
            }
        } catch (Exception ex) {
            log.error("Failed reading field " + field + " from index: " + ex);
            arr = new int[0];
        }

        return arr;
    }

    /** Gets the length stored in the contents field for the n-th document
     *
     * @param n Query result zero-based document index.
     * @return Parsed value of the contents field, or 0 if it is not a number.
     */
    public int getContentsLength (int n) {
        int contentsLength;

        try {
            contentsLength = Integer.parseInt(get(n, "contents"));
        } catch (Exception ex) {
            contentsLength = 0;
        }
        return contentsLength;
    }

    /** Gets the contents field for the n-th document
     *
     * @param n Query result zero-based document index
     * @return Contents of the document.
     */
    public String getContents (int n) {
        return get(n, "contents");
    }

    public String getFileName (int n) {
        return get(n, "fname");
    }

    public String getFileId (int n) {
        return get(n, "fId");
    }

    public String getReleaseName (int n) {
        return get(n, "rname");
    }

    public long getReleaseId (int n) {
        String s = get(n, "rId");

        if (s.length() == 0) {
            s = "0";
        }
        // A missing "rId" reads as 0. A value that is not numeric still throws
        // NumberFormatException.
        return Long.parseLong(s);
    }

    public String getOuterFileId (int n) {
        return get(n, "ofId");
    }

    public String getLoReleaseName (int n) {
        return get(n, "lorname");
    }

    public long getLoReleaseId (int n) {
        // This method has no default for a missing field. An absent "lorid" parses "" and throws
        // NumberFormatException.
        return Long.parseLong(get(n, "lorid"));
    }

    public String getLoOuterFileId (int n) {
        return get(n, "loofid");
    }

    public boolean isMore () {
        // Relies on start and docCount describing raw hit positions. For example, start=20, 10
        // docs and 35 hits gives true.
        return start + docCount < totalHits;
    }

    void setDocNumber (int i, int docNumber) {
        this.docNumber[i] = docNumber;
    }

    public boolean isWithinSearch () {
        // The searches here store a single query, so this is true only after a caller sets a
        // longer array through setPreviousQueries.
        return previousQueries.length > 1;
    }

    /**
     * Returns the position of the first hit covered by this result set.
     *
     * @return Position of the first item returned.
     */
    public int getFirstDoc () {
        return firstDoc;
    }

    void setFirstDoc (int firstDoc) {
        this.firstDoc = firstDoc;
    }

    /**
     * Returns the position of the last hit covered by this result set.
     *
     * @return Position of the last item returned.
     */
    public int getLastDoc () {
        return lastDoc;
    }

    void setLastDoc (int lastDoc) {
        this.lastDoc = lastDoc;
    }
    
    public void setStart(int start) {
    	this.start = start;
    }

    void setQuery (String query) {
        this.query = query;
    }
}
