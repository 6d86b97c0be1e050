/*
 * Checks that OpenSearchIndex.build turns the data prepared by CodesearchEnv into one Lucene index
 * per language, each in the "0" subfolder of env.indexDir, and that each stored document carries a
 * file's text and two sets of release fields. The single test first makes a build fail by moving
 * the "xdi" folder out of env.sigDir, then moves it back and builds again, so the second build
 * succeeds only if the first one let go of its lock. docs reads a built index back into a map for
 * the field checks.
 */
package com.solridex.search.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.FSDirectory;
import org.junit.ClassRule;
import org.junit.Test;

/** OpenSearchIndex.build on the codesearch stand-ins. */
public class OpenSearchIndexTest
{
    @ClassRule
    public static CodesearchEnv env = new CodesearchEnv();

    /**
     * Reads every stored document of the index at indexDir/lang/0 into a map keyed by its "fId"
     * field, so a test can pick documents by file id; two documents with the same fId would leave
     * only the last one read.
     */
    static Map<String, Document> docs(CodesearchEnv env, String lang) throws Exception
    {
        Map<String, Document> docs = new HashMap<String, Document>();
        IndexReader reader = IndexReader.open(FSDirectory.open(new File(env.indexDir, lang + "/0")), true);
        for (int i = 0; i < reader.maxDoc(); i++)
            docs.put(reader.document(i).get("fId"), reader.document(i));
        reader.close();
        return docs;
    }

    @Test
    public void buildIndexesEachFileByLanguageWithItsReleases() throws Exception
    {
        // no instance metadata answers: a single machine builds every language
        assertEquals(-1, Cfg.hostId);
        // a broken link in the index tree is passed over
        Files.createSymbolicLink(new File(env.indexDir, "misc/broken").toPath(), new File(env.dir, "none").toPath());
        // a build that cannot open the data set gives its lock back
        File xdi = new File(env.sigDir, "xdi"), away = new File(env.dir, "xdi");
        // Moving the folder out of env.sigDir keeps the data set from opening; the finally block
        // puts it back even when an assertion fails, so later tests see the full data.
        assertTrue(xdi.renameTo(away));
        try {
            OpenSearchIndex.build();
            fail();
        } catch (RuntimeException expected) {
        } finally {
            assertTrue(away.renameTo(xdi));
        }
        // This build runs against the restored folder and must not block on anything the failed
        // build left behind.
        OpenSearchIndex.build();

        Map<String, Document> java = docs(env, "java");
        assertEquals(2, java.size());
        // File 1 belongs to releases 100 and 101; the rId, rname and ofId fields take the higher
        // id 101 with its outer file 11, and the lo-prefixed fields take 100 with outer file 10.
        Document hello = java.get("1");
        assertEquals("public class Hello { String fruit = \"banana split\"; }\n", hello.get("contents"));
        assertEquals("Hello.java", hello.get("fname"));
        assertEquals("101", hello.get("rId"));
        assertEquals("100", hello.get("lorid"));
        assertEquals("rel-2.0.tar", hello.get("rname"));
        assertEquals("rel-1.0.zip", hello.get("lorname"));
        assertEquals("11", hello.get("ofId"));
        assertEquals("10", hello.get("loofid"));
        assertEquals("java", hello.get("lang"));
        // the file with no release is skipped
        assertNull(java.get("4"));

        // Python files land in the shared misc index with lang "python", and the cpp index exists
        // but holds no documents.
        assertEquals(2, docs(env, "c").size());
        assertEquals("python", docs(env, "misc").get("3").get("lang"));
        assertEquals(0, docs(env, "cpp").size());

        // The Java language's counts agree with the map: 2 added, plus 1 failed and 1 skipped,
        // file 4 being the one with no release.
        BuildResult br = OpenSearchIndex.lang[Lang.iJava].osiObj.br;
        assertEquals(2, br.getFileAdded());
        assertEquals(1, br.getFileFailed());
        assertEquals(1, br.getFileSkipped());
    }
}
