/*
 * Round trip through the public API: indexes a temporary folder holding one Java source and one
 * text file, then searches for a word that appears only in the Java source.
 */
package com.solridex.search.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProductIndexTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void indexedWordIsFoundWithTaggedFragment() throws Exception
    {
        File src = tmp.newFolder("src");
        File idx = tmp.newFolder("idx");
        Files.writeString(new File(src, "Hello.java").toPath(), "class Hello { String fruit = \"banana\"; }\n");
        Files.writeString(new File(src, "notes.txt").toPath(), "cherry pie\n");

        // No exclusion set and options 0; an empty list means no file failed to index.
        List<Exception> ex = ProductIndex.indexDocs(idx.getPath(), new String[] { src.getPath() }, null, 0, 2);
        assertTrue(ex.isEmpty());

        // Asks for hits from 0, at most 10, with <b> and </b> as the highlight tags checked below.
        QueryComplete qc = ProductSearch.search(idx.getPath(), "banana", 0, 10, 3, 150, 75000, "<b>", "</b>", 0);
        // A single hit shows notes.txt, which lacks the word, was not matched.
        assertEquals(1, qc.getTotalHits());
        ProductDocument pd = qc.getProductDocuments()[0];
        assertEquals("Hello.java", pd.getFileName());
        assertTrue(pd.getFragments()[0].contains("<b>banana</b>"));
    }
}
