/*
 * Abstract end-to-end test that runs once for each subclass. Each subclass sets the
 * codesearch.analyzer property in its static initializer before this test indexes a single text
 * file. The checks cover phrase matching across a hyphen, file-name search and the token-length
 * limit, all through ProductSearch.
 */
package com.solridex.search.index;

import static org.junit.Assert.assertEquals;

import com.solridex.search.api.ProductIndex;
import com.solridex.search.api.ProductSearch;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** An index built and searched with the analyzer a subclass picks by -Dcodesearch.analyzer. */
public abstract class AnalyzerChoice
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void phraseFoundEndToEnd() throws Exception
    {
        File src = tmp.newFolder("src");
        // The text splits Quick-Brown at the hyphen and holds a 128-character token and a
        // 129-character token, one on each side of the length limit.
        Files.writeString(new File(src, "a.txt").toPath(), "The Quick-Brown fox " + "y".repeat(128) + " " + "x".repeat(129) + " tail");
        File idx = tmp.newFolder("idx");
        ProductIndex.indexDocs(idx.getPath(), new String[] { src.getPath() }, null, 0, 1);
        assertEquals(1, hits(idx, "\"quick brown fox\""));
        // An upper-case file name still finds a.txt, so the fname search ignores case.
        assertEquals(1, hits(idx, "fname:A.TXT AND tail"));
        // tokens up to 128 characters are kept, longer ones skipped
        assertEquals(1, hits(idx, "y".repeat(128)));
        assertEquals(0, hits(idx, "x".repeat(129)));
    }

    static int hits(File idx, String query) throws Exception
    {
        // Only the total hit count is used, from the first page of at most 10.
        return ProductSearch.search(idx.getPath(), query, 0, 10, 1, 150, 75000, "<b>", "</b>", 0).getTotalHits();
    }
}
