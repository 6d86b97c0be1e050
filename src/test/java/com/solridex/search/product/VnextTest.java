/*
 * With the system property codesearch.force7 set to "true", checks that ProductIndex.indexDocs
 * also stores folders and files it cannot index as documents, each carrying the node ids passed in
 * a map keyed by absolute path. The static block sets the property before any tested class is
 * used. One test indexes a folder holding a sub folder with Main.java and a .gif file, then finds
 * each document by a field query.
 */
package com.solridex.search.product;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.solridex.search.api.ProductDocument;
import com.solridex.search.api.ProductIndex;
import com.solridex.search.api.ProductSearch;
import com.solridex.search.api.QueryComplete;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** vNext (-Dcodesearch.force7=true): folders and failed files are documents too, with nodes. */
public class VnextTest
{
    static {
        System.setProperty("codesearch.force7", "true");
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static QueryComplete search(File idx, String query) throws Exception
    {
        // no fragments: folders have no text to highlight
        return ProductSearch.search(idx.getPath(), query, 0, 10, 0, 150, 75000, "<b>", "</b>", 0);
    }

    @Test
    public void foldersAndFailedFilesAreStoredWithTheirNodes() throws Exception
    {
        File src = tmp.newFolder("src");
        File sub = new File(src, "sub");
        sub.mkdirs();
        Files.writeString(new File(sub, "Main.java").toPath(), "class Main { int puffin; }");
        Files.writeString(new File(src, "pic.gif").toPath(), "GIF89a");
        Map<String, int[]> nodes = new HashMap<String, int[]>();
        // Keys are absolute paths: the sub folder gets nodes 7 and 8, Main.java gets 9, and a path
        // with no entry ends up with an empty node array, as pic.gif shows.
        nodes.put(sub.getAbsolutePath(), new int[] { 7, 8 });
        nodes.put(new File(sub, "Main.java").getAbsolutePath(), new int[] { 9 });
        File idx = tmp.newFolder("idx");

        // The collection indexDocs returns is empty here even though pic.gif fails.
        assertEquals(0, ProductIndex.indexDocs(idx.getPath(), new String[] { src.getPath() }, null, 0, 2, nodes).size());

        ProductDocument pd = search(idx, "fname:sub").getProductDocuments()[0];
        // The folder's document has file type "f" and carries the two nodes from the map.
        assertEquals("f", pd.getFileType());
        assertArrayEquals(new int[] { 7, 8 }, pd.getNodes());
        pd = search(idx, "puffin").getProductDocuments()[0];
        assertArrayEquals(new int[] { 9 }, pd.getNodes());
        // an excluded extension fails, and is kept as an empty document
        pd = search(idx, "fname:pic.gif").getProductDocuments()[0];
        assertEquals("e", pd.getFileType());
        assertArrayEquals(new int[0], pd.getNodes());
        // Two documents carry type "f", the same type as the sub folder's document.
        assertEquals(2, search(idx, "ftype:f").getTotalHits());
    }
}
