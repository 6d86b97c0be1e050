package com.solridex.search.api;

import com.solridex.search.product.ProductHelper;
import com.solridex.search.product.ProductImpl;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Main entry point to add or update files to an index.
 */
public class ProductIndex
{
    /**
     * Index a root of folder trees.
     *
     * @param indexDir, name of index directory to create docs
     * @param indexFolders, names of folders to index
     * @param exclusionPaths, paths to exclude
     * @param optionFlags, can be (use 0 for none): OMIT_CONTENTS_FROM_INDEX, INDEX_ALL_FILES
     * @param numThreads, number of worker threads to run indexing on the docs
     * @return a list of exceptions encountered storing files, probably empty
     * @throws Exception
     */
    public static List<Exception> indexDocs(String indexDir, String[] indexFolders, Set<String> exclusionPaths, int optionFlags,
            int numThreads) throws Exception
    {
        // A new helper is made for every call, so no state is kept between calls.
        return (new ProductHelper()).indexDocs(indexDir, indexFolders, exclusionPaths, optionFlags, numThreads);
    }

    /**
     * Index a root of folder trees.
     *
     * @param indexDir, name of index directory to create docs
     * @param indexFolders, names of folders to index
     * @param exclusionPaths, paths to exclude
     * @param optionFlags, can be (use 0 for none): OMIT_CONTENTS_FROM_INDEX, INDEX_ALL_FILES
     * @param numThreads, number of worker threads to run indexing on the docs
     * @param filePathMap, map of file paths for root info
     * @return a list of exceptions encountered storing files, probably empty
     * @throws Exception
     */
    public static List<Exception> indexDocs(String indexDir, String[] indexFolders, Set<String> exclusionPaths, int optionFlags,
        int numThreads, Map<String, int[]> filePathMap) throws Exception
    {
        // Same as the overload above, but also passes the path map used for root information.
        return (new ProductHelper()).indexDocs(indexDir, indexFolders, exclusionPaths, optionFlags, numThreads, filePathMap);
    }

    /**
     * Interrupt an indexing operation on an index name.
     *
     * @param indexName, name of index directory to interrupt all indexing in progress
     * @return true if an index with that name was found and interrupted
     */
    public static boolean interrupt(String indexName) throws Exception
    {
        // Only finds an index that is registered in ProductImpl's map under this name.
        ProductImpl product = ProductImpl.getIndexMapEntry(indexName);
        if (product == null) return (false);
        // Only sets a flag; the indexing work in progress stops when it next checks that flag.
        product.setInterrupt(true);
        return (true);
    }
}
