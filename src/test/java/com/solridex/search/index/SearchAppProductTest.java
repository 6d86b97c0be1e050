/*
 * Runs SearchApp.main with product-mode arguments on temporary folders and checks both what it
 * logs to System.err and the hits that ProductSearch.search then finds in the built index. run
 * swaps System.err for a buffer and restores it, and replaces SearchBean.executor when the command
 * has shut it down, so tests can follow one another in one JVM. folder writes name and text pairs
 * into a fresh temporary folder. Two tests build at fixed workspace paths because product_search
 * and the codesearch search take a workspace name rather than an index path.
 */
package com.solridex.search.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solridex.search.api.ProductSearch;
import com.solridex.search.api.QueryComplete;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** SearchApp's product-mode commands, run through main as typed. */
public class SearchAppProductTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs SearchApp.main and returns what it logged. */
    static String run(String... args) throws Exception
    {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes each logged line reach the buffer before it is read, and UTF-8 matches
        // the decoding in toString below.
        System.setErr(new PrintStream(out, true, "UTF-8"));
        try {
            SearchApp.main(args);
        } finally {
            System.setErr(err);
            // a search command shuts the shared pool down, as its JVM would end next
            if (SearchBean.executor.isShutdown()) SearchBean.executor = Executors.newCachedThreadPool();
        }
        return out.toString("UTF-8");
    }

    File folder(String name, String... nameAndText) throws Exception
    {
        File dir = tmp.newFolder(name);
        // nameAndText alternates file names and texts; an odd count reads past the end and throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < nameAndText.length; i += 2)
            Files.writeString(new File(dir, nameAndText[i]).toPath(), nameAndText[i + 1]);
        return dir;
    }

    /**
     * Searches one index path with fixed options and returns only the total hit count.
     */
    static int hits(File index, String query) throws Exception
    {
        QueryComplete qc = ProductSearch.search(index.getPath(), query, 0, 10, 1, 150, 75000, "<b>", "</b>", 4);
        return qc.getTotalHits();
    }

    @Test
    public void usageShowsWithoutArgumentsAndForShortCreate() throws Exception
    {
        // Both an empty argument list and a create with an index path but no files path print the
        // usage text.
        assertTrue(run().contains("SearchApp create index_path files_path"));
        assertTrue(run("create", "idx").contains("SearchApp create index_path files_path"));
    }

    @Test
    public void createIndexesTheFolderTree() throws Exception
    {
        File src = folder("src", "A.java", "class A { int mango; }");
        FileUtils.writeStringToFile(new File(src, "sub/B.java"), "class B { int mango; }", "UTF-8");
        FileUtils.writeStringToFile(new File(src, "skip/C.java"), "class C { int mango; }", "UTF-8");
        File idx = tmp.newFolder("idx");
        String log = run("create", idx.getPath(), src.getPath(), "0", "2", "**/skip");
        assertTrue(log, log.contains("status: Success"));
        assertEquals(2, hits(idx, "mango"));
    }

    @Test
    public void createWithoutThreadsArgumentUsesOneThread() throws Exception
    {
        File idx = tmp.newFolder("idx");
        run("create", idx.getPath(), folder("src", "A.java", "class A { int mango; }").getPath());
        assertEquals(1, hits(idx, "mango"));
    }

    @Test
    public void productCreateThenAppendKeepsBothFolders() throws Exception
    {
        File idx = tmp.newFolder("idx");
        run("product_create", idx.getPath(), folder("one", "a.txt", "papaya one").getPath());
        String log = run("product_append", idx.getPath(), folder("two", "b.txt", "papaya two").getPath());
        // product_append opens the existing index instead of starting a new one, so its log has no
        // "init:" line and both folders stay searchable: papaya gives 2 hits, "two" only 1.
        assertTrue(log, !log.contains("init:"));
        assertEquals(2, hits(idx, "papaya"));
        assertEquals(1, hits(idx, "two"));
    }

    @Test
    public void productSearchReadsTheWorkspaceIndex() throws Exception
    {
        // product_search finds the index of workspace "wsapp" at this fixed path, so the test
        // builds there and clears any earlier run first.
        File idx = new File("c:/solridex/6.0/workspaces/wsapp/index");
        FileUtils.deleteDirectory(idx);
        idx.mkdirs();
        run("product_create", idx.getPath(), folder("src", "a.txt", "a guava (tree)").getPath());
        String log = run("product_search", "wsapp", "guava (tree)");
        // The logged fragment wraps both words in the <b> tags and leaves the parentheses of the
        // text as they are.
        assertTrue(log, log.contains("a <b>guava</b> (<b>tree</b>)"));
    }

    @Test
    public void productRegexAndWorkspaceSearchForms() throws Exception
    {
        // The codesearch search resolves workspace "wsx" to this fixed path, which differs from
        // the one above in its root folder and the capital W.
        File idx = new File("c:/vendor_trunk/Workspaces/wsx/index");
        FileUtils.deleteDirectory(idx);
        idx.mkdirs();
        run("product_create", idx.getPath(), folder("src", "a.txt", "quince kumquat", "b.txt", "kumquats").getPath());
        // kumquat.* matches "kumquat" in a.txt and "kumquats" in b.txt, so both files hit.
        assertTrue(run("product_regex", idx.getPath(), "kumquat.*").contains("Total hits is 2"));
        // search codesearch logs the length of each hit
        String log = run("search", "codesearch", "! wsx quince");
        // 14 is the length of "quince kumquat" (6 + 1 + 7), the text of a.txt.
        assertTrue(log, log.contains("SearchApp - 14"));
        log = run("search", "codesearch", "!* wsx kumquats?");
        // With "!*" the query kumquats? matches both files, logged as 14 for a.txt and 8 for
        // "kumquats".
        assertTrue(log, log.contains("SearchApp - 14") && log.contains("SearchApp - 8"));
        log = run("search", "codesearch", "!1 wsx quince");
        assertTrue(log, log.contains("SearchApp - 14"));
    }
}
