package com.solridex.search.api;

import com.solridex.search.index.SearchBean;

import java.util.List;

/**
 * The library as its caller sees it: index a folder, then print the QueryComplete of a search.
 * Usage: ProductExample index_path files_path query
 */
public class ProductExample
{
    public static void main(String[] args) throws Exception
    {
        // Nothing is excluded (null) and option 0 is used. The returned list holds one exception
        // per file that failed.
        List<Exception> exceptions = ProductIndex.indexDocs(args[0], new String[] { args[1] }, null, 0, 2);
        System.out.println(exceptions.size() + " files had exceptions");

        QueryComplete qc = ProductSearch.search(args[0], args[2], 0, 10, 3, 150, 75000, "<b>", "</b>", 0);
        // QueryComplete's text separates lines with <br>. Replacing them with newlines makes it
        // readable on a console.
        System.out.println(qc.toString().replace("<br>", "\n"));
        System.out.println("more hits: " + qc.haveMore());

        // the search pool's threads would keep the program running
        SearchBean.executor.shutdown();
    }
}
