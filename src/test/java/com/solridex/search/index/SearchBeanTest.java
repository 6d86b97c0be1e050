/*
 * Builds a general index of a temporary source folder through SearchBean.build and LuceneIndex,
 * with CodesearchEnv setting up codesearch mode, and checks file counts, optimize, an interrupted
 * build and the list of index names. sources writes two source files plus two that are skipped, a
 * .jpg and a file with no extension. The second test runs SearchApp on such a folder, then its
 * count_files command against the shared files table.
 */
package com.solridex.search.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.FSDirectory;
import org.junit.Rule;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The general index of a source folder, in codesearch mode. */
public class SearchBeanTest
{
    @ClassRule
    public static CodesearchEnv env = new CodesearchEnv();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File sources() throws Exception
    {
        File src = tmp.newFolder();
        CodesearchEnv.write(new File(src, "a/Main.java"), "class Main { int kiwi; }\n");
        CodesearchEnv.write(new File(src, "lib.php"), "<?php $kiwi = 1; ?>\n");
        CodesearchEnv.write(new File(src, "photo.jpg"), "not source");
        CodesearchEnv.write(new File(src, "NOEXT"), "not source");
        return src;
    }

    @Test
    public void buildOptimizeInterruptAndNames() throws Exception
    {
        File idx = tmp.newFolder("General");
        BuildResult br = SearchBean.build(idx.getPath(), sources().getPath());
        // Main.java and lib.php are added; photo.jpg and NOEXT are skipped.
        assertEquals(2, br.getFileAdded());
        assertEquals(2, br.getFileSkipped());
        IndexReader reader = IndexReader.open(FSDirectory.open(idx), true);
        assertEquals(2, reader.numDocs());
        reader.close();

        SearchBean.optimize(idx.getPath());
        // an interrupted build frees the index and leaves it as it was
        LuceneIndex luc = new LuceneIndex(idx.getPath(), sources().getPath());
        luc.setInterrupt(true);
        try {
            luc.createIndex();
            fail();
        } catch (Exception expected) {
        }
        // After the exception the write lock is gone and the two documents from the first build
        // are still there.
        assertFalse(IndexWriter.isLocked(FSDirectory.open(idx)));
        reader = IndexReader.open(FSDirectory.open(idx), true);
        assertEquals(2, reader.numDocs());
        reader.close();
        // interrupt returns false once no build is running on the path.
        assertFalse(SearchBean.interrupt(idx.getPath()));
        String names = Arrays.toString(SearchBean.getIndexNames());
        // Each name reads "<index> indexing <source>"; this test's index and the environment's
        // index over sigDir are both listed.
        assertTrue(names, names.contains(idx.getPath() + " indexing "));
        assertTrue(names, names.contains(env.indexDir.getPath() + " indexing " + env.sigDir.getPath()));
    }

    @Test
    public void searchAppBuildsGeneralIndexAndCountsFiles() throws Exception
    {
        File idx = tmp.newFolder("byapp");
        String log = env.runSearchApp(idx.getPath(), sources().getPath());
        assertTrue(log, log.contains("files added: 2"));
        log = env.runSearchApp("count_files");
        // These counts come from the files table of the environment's data set, not from the
        // folder indexed above.
        assertTrue(log, log.contains("There are 8 files in the files table."));
        assertTrue(log, log.contains("Total source files: 6, total non-source files: 2"));
    }
}
