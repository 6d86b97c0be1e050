/*
 * Builds the codesearch indexes once through SearchApp's "build codesearch" in @BeforeClass, then
 * queries them through ZSearcher's static methods: plain, phrase, regex, duplicate-collapsing and
 * asynchronous searches, plus content, highlight and URL lookups. A language code picks one index,
 * Lang.LALL searches all of them, and python is read from the shared misc index. search fixes
 * every argument but the query and the language.
 */
package com.solridex.search.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Future;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/** ZSearcher in a new JVM after SearchApp's "build codesearch" built the indexes. */
public class ZSearcherTest
{
    @ClassRule
    public static CodesearchEnv env = new CodesearchEnv();

    @BeforeClass
    public static void start() throws Exception
    {
        env.runSearchApp("build", "codesearch");
    }

    static SearchResult search(String query, int langCode) throws Exception
    {
        return ZSearcher.search(query, 0, 10, 3, 150, 75000, "<b>", "</b>", langCode);
    }

    @Test
    public void searchAllLanguagesOrOne() throws Exception
    {
        SearchResult sr = search("banana", Lang.LALL);
        // Four files hold banana across all languages, two of them in the java index.
        assertEquals(4, sr.getTotalHits());
        assertTrue(sr.getFragments(0)[0].contains("<b>banana</b>"));
        assertEquals(2, search("banana", Lang.LJAVA).getTotalHits());
        // python lives in the shared misc index, narrowed by its lang: term
        sr = search("banana", Lang.LPYTHON);
        assertEquals(1, sr.getTotalHits());
        assertEquals("app.py", sr.getFileName(0));
        assertEquals(0, search("banana", Lang.LRUBY).getTotalHits());
    }

    @Test
    public void phraseAndRegexForms() throws Exception
    {
        // Bare words match in any order, while the "%" prefix makes an ordered phrase, so "split
        // banana" finds nothing and "banana split" finds only file 1.
        assertEquals(1, search("split banana", Lang.LALL).getTotalHits());
        assertEquals(0, search("% split banana", Lang.LALL).getTotalHits());
        SearchResult sr = search("% banana split", Lang.LALL);
        assertEquals(1, sr.getTotalHits());
        assertEquals("1", sr.getFileId(0));
        // The "*" prefix turns the rest into a regex, and ban.* matches in 2 files.
        assertEquals(2, search("* ban.*", Lang.LALL).getTotalHits());
        sr = ZSearcher.searchRegex("man.o", 0, 10, 3, 150, 75000, "<b>", "</b>", Lang.LALL);
        assertEquals(1, sr.getTotalHits());
        assertTrue(sr.getFragments(0)[0].contains("<b>mango</b>"));
    }

    @Test
    public void noDupsCollapsesSameNamedHitsAlsoAsync() throws Exception
    {
        // Both java hits are named Hello.java, so they collapse into one result and the other is
        // kept in dups[0].
        SearchResult sr = ZSearcher.searchNoDups("banana", 0, 10, 3, 150, 75000, "<b>", "</b>", Lang.LJAVA);
        assertEquals(1, sr.getHits());
        assertEquals("Hello.java", sr.getFileName(0));
        assertEquals(1, sr.dups[0].size());

        Future<SearchResult> f = ZSearcher.searchNoDupsAsync("banana", 0, 10, 3, 150, 75000, "<b>", "</b>", Lang.LJAVA);
        assertEquals(1, ZSearcher.getAsyncSearchResult(f).getHits());
        f = ZSearcher.searchAsync("banana", 0, 10, 3, 150, 75000, "<b>", "</b>", Lang.LJAVA);
        // Without collapsing, the same query returns both hits.
        assertEquals(2, ZSearcher.getAsyncSearchResult(f).getHits());
    }

    @Test
    public void contentsHighlightAndUrls() throws Exception
    {
        SearchResult sr = search("% banana split", Lang.LALL);
        // The document number from the hit is what getContents and highLight take, together with
        // the language the search used.
        int doc = sr.getDocNumber(0);
        String text = "public class Hello { String fruit = \"banana split\"; }\n";
        assertEquals(text, ZSearcher.getContents(doc, Lang.LALL));
        assertEquals("public class Hello { String fruit = \"<em>banana</em> split\"; }\n",
                ZSearcher.highLight("banana", 1, doc, "<em>", "</em>", 1000, Lang.LALL));
        assertEquals(text, ZSearcher.getTextFile(1));
        assertEquals("int banana_big;\n", ZSearcher.getTextFile(30001));
        BdbFile byName = new BdbFile("30001");
        assertEquals(30001, byName.getId());
        assertEquals("30001", byName.getName());
        // A BdbFile built from the name "30001" has id 30001, and reading by that object gives the
        // same text as reading by the id.
        assertEquals("int banana_big;\n", ZSearcher.getTextFile(byName));
        assertEquals("http://sources-bucket.example/1/30001", ZSearcher.getFileUrl(30001));
        assertEquals("http://nbhood-bucket.example/0/10", ZSearcher.getNbhoodUrl(10));
        // Release 101 resolves to the same address as file 11, its outer file.
        assertEquals("http://nbhood-bucket.example/0/11", ZSearcher.getNbhoodUrlByRelease(101));
    }

    @Test
    public void searchAppCodesearchCommands() throws Exception
    {
        // each hit's contents length is logged
        String log = env.runSearchApp("search", "codesearch", "% banana split");
        // 54 is the length of the Hello text, the one phrase hit.
        assertTrue(log, log.contains("SearchApp - 54"));
        log = env.runSearchApp("regex", "codesearch", "man.o");
        assertTrue(log, log.contains("Number of hits is 1") && log.contains("SearchApp - 33"));
    }
}
