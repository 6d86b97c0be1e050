/*
 * Exercises ProductImpl through the Product interface and the static ProductIndex and
 * ProductSearch entry points: opening an index for create or update, storing and deleting
 * documents, interrupting the holder of an index, and the searchers that ProductSearch caches per
 * index path and per list of paths. file writes under tmp/src so that indexDocs can take that one
 * folder. addBehindTheCache appends a document with a raw IndexWriter, and a cached searcher does
 * not see it until its entry is closed, which is how the tests tell a reopened searcher from a
 * kept one. hits and multiHits search one path or several and return the total hits.
 */
package com.solridex.search.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solridex.search.api.Pair;
import com.solridex.search.api.Product;
import com.solridex.search.api.ProductIndex;
import com.solridex.search.api.ProductSearch;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.lucene.analysis.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.FSDirectory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Product interface through ProductImpl, interrupts, and the searcher cache. */
public class ProductImplTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File file(String name, String text) throws Exception
    {
        // Every file goes under src, so a test can index all of them by passing that one folder.
        File f = new File(tmp.getRoot(), "src/" + name);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        return f;
    }

    static int hits(File idx, String query) throws Exception
    {
        return ProductSearch.search(idx.getPath(), query, 0, 10, 0, 150, 75000, "<b>", "</b>", 0).getTotalHits();
    }

    @Test
    public void updateStoresAndDeletesDocuments() throws Exception
    {
        File idx = tmp.newFolder("idx");
        File a = file("a.txt", "otter a");
        File b = file("b.txt", "otter b");
        Product p = new ProductImpl(idx.getPath());
        p.openForCreate(0);
        // storeDocument returns null on success; a failure comes back as a returned exception, as
        // deleteDocument(0) shows below.
        assertNull(p.storeDocument(a));
        assertNull(p.storeDocument(b));
        // The documents become searchable only after closeIndex.
        p.closeIndex();
        assertEquals(2, hits(idx, "otter"));

        p = new ProductImpl(idx.getPath());
        p.openForUpdate(0);
        try {
            // While p holds the index open for update, a second ProductImpl on the same path is
            // refused with a message naming the path.
            new ProductImpl(idx.getPath()).openForUpdate(0);
            fail();
        } catch (Exception ex) {
            assertEquals("The index " + idx.getPath() + " is unavailable for update", ex.getMessage());
        }
        assertNull(p.deleteDocument(a));
        // Deleting by document number is not thrown as an error but returned as an exception with
        // the message "Not supported".
        assertEquals("Not supported", p.deleteDocument(0).getMessage());
        Properties props = new Properties();
        props.setProperty(Product.TYPE_METADATA, "s0");
        props.setProperty(Product.PATH_METADATA, "/streams/c.txt");
        props.setProperty(Product.NAME_METADATA, "c.txt");
        // A stream is stored from its metadata alone: type s0, a path and a name, with no file on
        // disk.
        assertNull(p.storeDocument(new ByteArrayInputStream("otter stream".getBytes()), props, 0));
        // an empty document replaces the one at the same path
        assertNull(p.storeEmptyDocument(b));
        p.closeIndex();
        // a was deleted and b emptied, so otter only hits the stream document "otter stream".
        assertEquals(1, hits(idx, "otter"));
        assertEquals(1, hits(idx, "stream"));
        Pair at = ProductSearch.search(idx.getPath(), "stream", 0, 10, 0, 150, 75000, "<b>", "</b>", 0)
                .getProductDocuments()[0].getMatches()[0].getOffsets()[0];
        // "stream" starts at offset 6 in "otter stream" and ends at 12, six characters later.
        assertEquals(6, at.start);
        assertEquals(12, at.end);
        // The emptied b document has file type "e".
        assertEquals(1, hits(idx, "ftype:e"));
        try {
            // After closeIndex the same ProductImpl refuses further stores with ClosedException.
            p.storeDocument(a);
            fail();
        } catch (ClosedException expected) {
        }
    }

    @Test
    public void interruptStopsTheHolderOfAnIndex() throws Exception
    {
        File idx = tmp.newFolder("idx");
        // interrupt returns false while nothing holds the path and true once p holds it open for
        // create.
        assertFalse(ProductIndex.interrupt(idx.getPath()));
        Product p = new ProductImpl(idx.getPath());
        p.openForCreate(0);
        assertTrue(ProductIndex.interrupt(idx.getPath()));
        try {
            // The holder learns of the interrupt on its next call, which throws
            // InterruptedException.
            p.storeDocument(file("a.txt", "x"));
            fail();
        } catch (InterruptedException expected) {
        }
        // the interrupted index was closed and is free again
        assertFalse(ProductIndex.interrupt(idx.getPath()));
    }

    @Test
    public void interruptedIndexDocsIsCancelled() throws Exception
    {
        // 3000 files keep a two-thread indexDocs busy long enough for the polling loop below to
        // interrupt it.
        for (int i = 0; i < 3000; i++)
            file("many/f" + i + ".txt", "text " + i);
        final File idx = tmp.newFolder("idx");
        // A one-element array carries the exception out of the lambda, which can only capture
        // effectively final locals.
        final Exception[] result = new Exception[1];
        Thread t = new Thread(() -> {
            try {
                ProductIndex.indexDocs(idx.getPath(), new String[] { new File(tmp.getRoot(), "src").getPath() }, null, 0, 2);
            } catch (Exception ex) {
                result[0] = ex;
            }
        });
        t.start();
        // Retries every millisecond until interrupt finds the index held or the thread ends; if
        // the thread finished first, result[0] would not be an InterruptedException and the
        // asserts fail.
        while (!ProductIndex.interrupt(idx.getPath()) && t.isAlive())
            Thread.sleep(1);
        t.join();
        assertTrue(result[0] instanceof InterruptedException);
        assertEquals("Operation was cancelled", result[0].getMessage());
    }

    /** Adds a document as another process would, behind the cached searchers' backs. */
    static void addBehindTheCache(File idx, String text) throws Exception
    {
        // The index must not be held by another writer here, so every caller adds only after
        // indexing has finished.
        IndexWriter w = new IndexWriter(FSDirectory.open(idx),
                new IndexWriterConfig(com.solridex.search.index.Cfg.LUCENE_VERSION, new WhitespaceAnalyzer(com.solridex.search.index.Cfg.LUCENE_VERSION)));
        Document d = new Document();
        // The contents field is analyzed with positions and offsets, and ftype is stored
        // unanalyzed as "s0", the same type used for streams above.
        d.add(new Field("contents", text, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.WITH_POSITIONS_OFFSETS));
        d.add(new Field("ftype", "s0", Field.Store.YES, Field.Index.NOT_ANALYZED));
        w.addDocument(d);
        w.close();
    }

    @Test
    public void closedSearchersSeeTheCurrentIndex() throws Exception
    {
        File idx = tmp.newFolder("idx");
        File idx2 = tmp.newFolder("idx2");
        file("a.txt", "beaver");
        String[] src = { new File(tmp.getRoot(), "src").getPath() };
        ProductIndex.indexDocs(idx.getPath(), src, null, 0, 1);
        ProductIndex.indexDocs(idx2.getPath(), src, null, 0, 1);

        // The first search caches a searcher, so heron stays invisible until closeSearcher drops
        // that path's entry.
        assertEquals(0, hits(idx, "heron"));
        addBehindTheCache(idx, "heron");
        assertEquals(0, hits(idx, "heron"));
        ProductSearch.closeSearcher(idx.getPath());
        assertEquals(1, hits(idx, "heron"));

        addBehindTheCache(idx, "ibis");
        // option 4 closes the searcher after its search
        ProductSearch.search(idx.getPath(), "ibis", 0, 10, 0, 150, 75000, "<b>", "</b>", Product.CLOSE_SEARCH);
        assertEquals(1, hits(idx, "ibis"));

        addBehindTheCache(idx, "crane");
        ProductSearch.closeSearchers();
        assertEquals(1, hits(idx, "crane"));

        String[] both = { idx.getPath(), idx2.getPath() };
        // A list of paths has its own cached searcher: beaver is once in each index, 2 hits, and
        // stays at 2 until the CLOSE_SEARCH search has closed that searcher, after which the extra
        // idx2 document makes 3.
        assertEquals(2, multiHits(both, "beaver", 0));
        addBehindTheCache(idx2, "beaver");
        assertEquals(2, multiHits(both, "beaver", Product.CLOSE_SEARCH));
        assertEquals(3, multiHits(both, "beaver", 0));
        addBehindTheCache(idx2, "beaver");
        // Every call passes a fresh array, so the cache has to match a list by its paths rather
        // than by the array object; the reopened searcher sees 4.
        ProductSearch.closeSearcher(both.clone());
        assertEquals(4, multiHits(both, "beaver", 0));
        // closeSearchers closes the multi-index searchers too
        addBehindTheCache(idx2, "beaver");
        ProductSearch.closeSearchers();
        assertEquals(5, multiHits(both, "beaver", 0));
    }

    @Test
    public void eachThreadReleasesTheSearcherItAcquired() throws Exception
    {
        File idx = tmp.newFolder("idx");
        file("a.txt", "beaver");
        ProductIndex.indexDocs(idx.getPath(), new String[] { new File(tmp.getRoot(), "src").getPath() }, null, 0, 1);
        ExecutorService other = Executors.newSingleThreadExecutor();
        // The first searcher is acquired on another thread, and only that thread's release is
        // meant to free it.
        IndexSearcher first = other.submit(() -> ProductImpl.findSearcher(idx.getPath())).get();
        addBehindTheCache(idx, "heron");
        ProductSearch.closeSearcher(idx.getPath());
        IndexSearcher second = ProductImpl.findSearcher(idx.getPath());
        other.submit(() -> { ProductImpl.releaseSearcher(idx.getPath()); return null; }).get();
        other.shutdown();
        // The first reader has no references left: closeSearcher dropped the cache's hold and the
        // other thread's release dropped its own.
        assertEquals(0, first.getIndexReader().getRefCount());
        // The second reader is held by the cache and by this thread's findSearcher, so its count
        // is 2 until this thread releases it.
        assertEquals(2, second.getIndexReader().getRefCount());
        ProductImpl.releaseSearcher(idx.getPath());
        assertEquals(1, second.getIndexReader().getRefCount());
    }

    static int multiHits(String[] indexes, String query, int options) throws Exception
    {
        return ProductSearch.search(indexes.clone(), query, 0, 10, 0, 150, 75000, "<b>", "</b>", options).getTotalHits();
    }
}
