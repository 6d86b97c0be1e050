package com.solridex.search.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solridex.search.index.SearchResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.lucene.queryParser.ParseException;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Indexing with ProductIndex and searching with ProductSearch, as the hosting application calls them. */
public class ProductSearchTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static File src, idx, omitIdx, allIdx;

    static void write(File f, byte[] bytes) throws Exception
    {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
    }

    static void write(File f, String text) throws Exception
    {
        write(f, text.getBytes(StandardCharsets.UTF_8));
    }

    @BeforeClass
    public static void indexAll() throws Exception
    {
        src = tmp.newFolder("src");
        write(new File(src, "Alpha.java"), "public class Alpha {\n  // quick brown fox jumps\n  int lazyDog = 1;\n}\n");
        write(new File(src, "doc.txt"), "the quick red fox and the quick brown fox, a+b:c\n");
        write(new File(src, "README"), "plain notes fox\n");
        write(new File(src, "latin"), "caf\u00e9 fox\n".getBytes(StandardCharsets.ISO_8859_1));
        write(new File(src, "wide"), "caf\u00e9 fox\n".getBytes(StandardCharsets.UTF_16LE));
        write(new File(src, "tool.exe"), "\u0001\u0002exported_symbol_name\u0000\u0003".getBytes(StandardCharsets.ISO_8859_1));
        write(new File(src, "image.gif"), "GIF89a fox");
        write(new File(src, "data.bin"), "fox data");
        write(new File(src, "skipme/Gamma.java"), "class Gamma { int fox; }\n");
        for (int i = 0; i < 12; i++)
            write(new File(src, "many/M" + i + ".java"), "class M" + i + " { int zebra; }\n");
        idx = tmp.newFolder("idx");
        omitIdx = tmp.newFolder("omit");
        allIdx = tmp.newFolder("all");
        HashSet<String> excl = new HashSet<String>(Arrays.asList("**/skipme"));
        String[] folders = { src.getPath() };
        assertTrue(ProductIndex.indexDocs(idx.getPath(), folders, excl, 0, 3).isEmpty());
        assertTrue(ProductIndex.indexDocs(omitIdx.getPath(), folders, excl, Product.OMIT_CONTENTS_FROM_INDEX, 1).isEmpty());
        ProductIndex.indexDocs(allIdx.getPath(), folders, excl, Product.INDEX_ALL_FILES, 2);
    }

    static QueryComplete search(File index, String query, int start, int count, int options) throws Exception
    {
        return ProductSearch.search(index.getPath(), query, start, count, 3, 150, 75000, "<b>", "</b>", options);
    }

    static String names(QueryComplete qc)
    {
        String[] sa = new String[qc.getProductDocuments().length];
        for (int i = 0; i < sa.length; i++)
            sa[i] = qc.getProductDocuments()[i].getFileName() + ":" + qc.getProductDocuments()[i].getFileType();
        Arrays.sort(sa);
        return Arrays.toString(sa);
    }

    @Test
    public void typesByExtensionAndEncoding() throws Exception
    {
        assertEquals("[Alpha.java:s0, README:s0, doc.txt:s0, latin:s1, wide:s2]", names(search(idx, "fox", 0, 20, 0)));
        assertEquals("UTF-16LE", search(idx, "fname:wide", 0, 20, 0).getProductDocuments()[0].getEncoding());
        // binaries, excluded and unknown extensions are left out unless all files are indexed
        assertEquals(0, search(idx, "fname:tool.exe", 0, 20, 0).getTotalHits());
        assertEquals("[tool.exe:x]", names(search(allIdx, "x:exported_symbol_name", 0, 20, 0)));
        assertEquals(0, search(allIdx, "fname:image.gif", 0, 20, 0).getTotalHits());
        assertEquals(0, search(allIdx, "fname:data.bin", 0, 20, 0).getTotalHits());
    }

    @Test
    public void omittedContentsAreReadBackFromTheFile() throws Exception
    {
        QueryComplete qc = search(omitIdx, "lazydog", 0, 10, 0);
        ProductDocument pd = qc.getProductDocuments()[0];
        assertTrue(pd.getFragments()[0].contains("<b>lazyDog</b>"));
        String[] enc = new String[1];
        assertEquals("public class Alpha {\n  // quick brown fox jumps\n  int lazyDog = 1;\n}\n",
                ProductSearch.getContents(omitIdx.getPath(), pd.getDocNumber(), enc));
        assertEquals("UTF-8", enc[0]);
        pd = search(omitIdx, "fname:wide", 0, 10, 0).getProductDocuments()[0];
        assertEquals("caf\u00e9 fox\n", ProductSearch.getContents(omitIdx.getPath(), pd.getDocNumber(), enc));
        assertEquals("UTF-16LE", enc[0]);
        // the fragment is read in the file's encoding too
        pd = search(omitIdx, "caf\u00e9", 0, 10, 0).getProductDocuments()[0];
        assertEquals("latin", pd.getFileName());
        assertTrue(pd.getFragments()[0].contains("<b>caf\u00e9</b>"));
        // stored contents
        pd = search(idx, "fname:latin", 0, 10, 0).getProductDocuments()[0];
        assertEquals("caf\u00e9 fox\n", ProductSearch.getContents(idx.getPath(), pd.getDocNumber()));
        assertEquals("plain notes fox\n", ProductSearch.getContents(new File(src, "README").getPath()));
    }

    @Test
    public void pagingFragmentsAndSort() throws Exception
    {
        QueryComplete qc = search(idx, "zebra", 5, 5, 0);
        assertEquals(12, qc.getTotalHits());
        assertEquals(5, qc.getHits());
        assertTrue(qc.haveMore());
        qc = search(idx, "zebra", 10, 5, 0);
        assertEquals(2, qc.getHits());
        assertFalse(qc.haveMore());
        qc = ProductSearch.search(idx.getPath(), "zebra", 0, 3, 1, 150, 75000, "[", "]", 0, "fname");
        assertEquals("M0.java", qc.getProductDocuments()[0].getFileName());
        assertEquals("M10.java", qc.getProductDocuments()[2].getFileName());
        assertArrayEquals(new String[] { "class M10 { int [zebra]; }\n" }, qc.getProductDocuments()[2].getFragments());
    }

    static Match match(ProductDocument pd, String term)
    {
        for (Match m : pd.getMatches())
            if (m.getTerm().equals(term))
                return m;
        throw new AssertionError(term);
    }

    static String offsets(Match m)
    {
        StringBuilder sb = new StringBuilder();
        for (Pair p : m.getOffsets())
            sb.append(p.start + "-" + p.end + " ");
        return sb.toString().trim();
    }

    @Test
    public void matchesKeepOnlyThePhraseGroupsThatMatch() throws Exception
    {
        ProductDocument doc = search(idx, "fname:doc.txt AND fox AND quick", 0, 10, 0).getProductDocuments()[0];
        assertArrayEquals(new int[] { 3, 8 }, match(doc, "fox").getPositions());
        assertEquals("14-17 38-41", offsets(match(doc, "fox")));
        assertEquals(-1, match(doc, "fox").getPhraseNum());

        doc = search(idx, "fname:doc.txt AND \"quick brown fox\"", 0, 10, 0).getProductDocuments()[0];
        assertArrayEquals(new int[] { 1, 6 }, match(doc, "quick").getPositions());
        assertEquals("26-31", offsets(match(doc, "quick")));
        assertEquals("38-41", offsets(match(doc, "fox")));
        assertEquals(0, match(doc, "fox").getPhraseNum());

        // slop 1 lets "quick red fox" match too
        doc = search(idx, "fname:doc.txt AND \"quick fox\"~1", 0, 10, 0).getProductDocuments()[0];
        assertEquals("4-9 26-31", offsets(match(doc, "quick")));
        assertEquals(0, search(idx, "\"quick fox\"", 0, 10, 0).getTotalHits());

        // a second phrase is numbered 1
        doc = search(idx, "fname:doc.txt AND \"red fox\" AND \"brown fox\"", 0, 10, 0).getProductDocuments()[0];
        assertEquals(1, match(doc, "brown").getPhraseNum());

        // option 8: no matches
        assertEquals(0, search(idx, "fox", 0, 10, Product.NO_OFFSETS).getProductDocuments()[0].getMatches().length);
    }

    @Test
    public void escapeQuoteAndSyntaxErrors() throws Exception
    {
        try {
            search(idx, "(fox", 0, 10, 0);
            fail();
        } catch (ParseException expected) {
        }
        assertEquals(5, search(idx, "(fox", 0, 10, Product.ADD_ESCAPE).getTotalHits());
        assertEquals(2, search(idx, "quick fox", 0, 10, 0).getTotalHits());
        assertEquals(0, search(idx, "quick fox", 0, 10, Product.ADD_QUOTES).getTotalHits());
        assertEquals(2, search(idx, "red fox OR lazydog", 0, 10, Product.ADD_QUOTES).getTotalHits());
        // an escaped field name keeps its colon
        assertEquals(1, search(idx, "fname:README", 0, 10, Product.ADD_ESCAPE).getTotalHits());
        assertEquals(1, search(allIdx, "x:fname:alpha.java", 0, 10, 0).getTotalHits());
    }

    @Test
    public void regexAndOldSearch() throws Exception
    {
        SearchResult sr = ProductSearch.searchRegex(idx.getPath(), "qu.ck", 0, 10, 3, 150, 75000, "<b>", "</b>");
        assertEquals(2, sr.getTotalHits());
        sr = ProductSearch.searchOld(idx.getPath(), "lazydog", 0, 10, 3, 150, 75000, "<b>", "</b>", 0);
        assertEquals(1, sr.getTotalHits());
        assertEquals("Alpha.java", sr.get(0, "fname"));
        assertTrue(sr.getFragments(0)[0].contains("<b>lazyDog</b>"));
    }

    @Test
    public void severalIndexesAtOnce() throws Exception
    {
        String[] both = { idx.getPath(), omitIdx.getPath() };
        QueryComplete qc = ProductSearch.search(both.clone(), "lazydog", 0, 10, 3, 150, 75000, "<b>", "</b>", 0);
        assertEquals(2, qc.getTotalHits());
        String[] enc = new String[1];
        for (ProductDocument pd : qc.getProductDocuments()) {
            assertTrue(ProductSearch.getContents(both.clone(), pd.getDocNumber(), enc).contains("int lazyDog = 1;"));
            assertEquals("UTF-8", enc[0]);
        }
        Product held = new com.solridex.search.product.ProductImpl(omitIdx.getPath());
        held.openForUpdate(0);
        try {
            ProductSearch.search(new String[] { idx.getPath(), omitIdx.getPath() }, "fox", 0, 10, 3, 150, 75000, "<b>", "</b>", 0);
            fail();
        } catch (Exception ex) {
            assertEquals(omitIdx.getPath() + " is unavailable for search, create in progress", ex.getMessage());
        } finally {
            held.closeIndex();
        }
    }

    @Test
    public void tikaReadsOtherDocumentsOnlyWithAParseLength() throws Exception
    {
        File docs = tmp.newFolder("docs");
        write(new File(docs, "letter.rtf"), "{\\rtf1\\ansi Dear papaya grower\\par}");
        File tika = tmp.newFolder("tika");
        ProductIndex.indexDocs(tika.getPath(), new String[] { docs.getPath() }, null, Product.INDEX_ALL_FILES, 1);
        assertEquals(0, search(tika, "papaya", 0, 10, 0).getTotalHits());
        System.setProperty(com.solridex.search.index.CodesearchProperties.INDEX_TIKA_PARSE_LEN, "");
        com.solridex.search.index.CodesearchProperties.getInstance().reload();
        try {
            assertTrue(ProductIndex.indexDocs(tika.getPath(), new String[] { docs.getPath() }, null, Product.INDEX_ALL_FILES, 1).isEmpty());
        } finally {
            System.clearProperty(com.solridex.search.index.CodesearchProperties.INDEX_TIKA_PARSE_LEN);
            com.solridex.search.index.CodesearchProperties.getInstance().reload();
        }
        assertEquals("[letter.rtf:b]", names(search(tika, "papaya", 0, 10, 0)));
    }
}
