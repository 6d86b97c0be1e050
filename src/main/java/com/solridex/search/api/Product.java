package com.solridex.search.api;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Main interface to the search engine.
 */
public interface Product
{
    /**
     * Metadata field names
     */
    public final static String TYPE_METADATA = "ftype";
    public final static String NAME_METADATA = "fname";
    public final static String PATH_METADATA = "fpath";
    public final static String NODES_METADATA = "nodes";

    /**
     * Values indicating the possible file types
     */
    public final static String TYPE_BINARY = "b";
    /**
     * One-letter type codes stored in the TYPE_METADATA field. ExeAnalyzer keeps that field's
     * case, so these values must match exactly.
     */
    public final static String TYPE_EXEC = "x";
    public final static String TYPE_SOURCE = "s";
    public final static String TYPE_EMPTY = "e";
    public final static String TYPE_FOLDER = "f";

    /**
     * Flag to indicate that binary contents should be omitted from the index.
     */
    public final static int OMIT_CONTENTS_FROM_INDEX = 1;

    /**
     * Flag to indicate that all files should be added to the index (default is to omit certain types
     * of files from the index)
     */
    public final static int INDEX_ALL_FILES = 2;

    /**
     * Various flags to openForUpdate
     */
    public final static int ADD_ESCAPE = 1; // Hits <b> <i> </i> </b>
    /**
     * These are single-bit values, so callers combine them with | and test them with &.
     */
    public final static int ADD_QUOTES = 2; // Hits "unquoted phrase term"
    public final static int CLOSE_SEARCH = 4; // Close and free search on updates (save memory)
    /**
     * Drops offsets from query results to save memory, so Match offsets may then be empty.
     */
    public final static int NO_OFFSETS = 8; // Don't return offsets in query (save memory)

    /**
     * Open the index for creating a new index
     * @param readOnly, open index in read-only mode
     */
    public void openForCreate(int readOnly) throws Exception;

    /**
     * Open the index for updating an existing index
     * @param readOnly, open index in read-only mode
     */
    public void openForUpdate(int readOnly) throws Exception;

    /**
     * Provide map to RS_FilepathIndex file
     * @param filePathMap
     */
    public void setFilePathMap(Map<String, int[]> filePathMap);

    /**
     * Adds a document to the index.
     *
     * @param file to index
     * @return an Exception if one occurred indexing the file, or null
     */
    public Exception storeDocument(File file) throws Exception;

    /**
     * Adds an empty document (expanded archive or empty file) to the index.
     *
     * @param file to index
     * @return an Exception if one occurred indexing the file, or null
     */
    public Exception storeEmptyDocument(File file) throws Exception;

    /**
     * Adds a full file document to the index.
     *
     * @param file to index, type: TYPE_BINARY, TYPE_SOURCE
     * @return an Exception if one occurred compressing the file, or null
     */
    public Exception storeDocument(File file, int contentSize) throws Exception;

    /**
     * Adds a full file document to the index.
     *
     * @param inputStream stream of data, type: TYPE_BINARY, TYPE_SOURCE
     * @return an Exception if one occurred compressing the file, or null
     */
    public Exception storeDocument(InputStream inputStream, Properties props, long crc) throws Exception;

    /**
     * Update the index.
     *
     * @param file, name of file to update
     * @return an Exception if one occurred updating the file, or null
     */
    public Exception deleteDocument(File file) throws Exception;

    /**
     * Delete the index.
     *
     * @param docId, document id to delete
     * @return an Exception if one occurred updating the file, or null
     */
    public Exception deleteDocument(int docId) throws Exception;

    /**
     * Close the index.
     */
    public void closeIndex() throws Exception;

    /**
     * Get the name of the index directory
     */
    public String getIndexDir();
}
