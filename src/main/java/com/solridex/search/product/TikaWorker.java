package com.solridex.search.product;

import com.solridex.search.index.Cfg;
import com.solridex.search.index.CodesearchProperties;
import com.solridex.search.index.Extractor;
import com.solridex.search.index.Util;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;
import org.xml.sax.ContentHandler;

/**
 * Runnable that extracts text with Tika and adds it to the index.
 */
public class TikaWorker implements Runnable
{
    private static final Log log = LogFactory.getLog(TikaWorker.class);

    private IndexWriter writer;
    private InputStream stream;
    private Field[] metaField;
    private Term term;
    private long size;
    private Exception exception;

    /**
     * Constructor.
     * 
     * @param writer
     *            Current index writer (from this or another index).
     * @param stream
     *            InputStream to index
     * @param metaField
     *            meta field
     * @param term
     *            if not null, do update instead of add.
     * @param size
     *            size of the file; extracted text at least this long marks
     *            it as source
     */

    public TikaWorker(IndexWriter writer, InputStream stream, Field[] metaField, Term term, long size)
    {
        this.writer = writer;
        this.stream = stream;
        this.metaField = metaField;
        this.term = term;
        this.size = size;
    }

    /**
     * Implementation of run. Fills up field informations and call indexer to
     * add documents.
     */
    public void run()
    {
        this.addTikaFileToIndex();
    }

    /**
     * Extracts the content with Tika, adds it to a Document and finally adds
     * the Document to the Lucene index. Errors are kept in the exception
     * field (used by calling class to track errors).
     */
    private void addTikaFileToIndex()
    {
        Metadata metadata = new Metadata();
        ContentHandler handler = new BodyContentHandler(CodesearchProperties
                .getInstance().getTikaParseLen());
        ParseContext context = new ParseContext();

        Parser parser = new AutoDetectParser();

        try
        {
            parser.parse(stream, handler, metadata, context);
        }
        catch (Exception ex)
        {
            String msg = ex.getMessage();
            // Tika signals that the BodyContentHandler write limit was reached by throwing with
            // this message; the text gathered up to the limit is still in the handler, so the file
            // is logged and indexed with truncated content instead of failing.
            if (Util.NVL(msg).startsWith("Your document contained more than"))
            {
                log.info(metaField[ProductImpl.FPATH].stringValue() + ", " + msg);
            }
            else
            {
                this.exception = new Exception(metaField[ProductImpl.FPATH].stringValue(), ex);
                return;
            }

        }
        catch (Throwable ex)
        {
            // Catches errors such as OutOfMemoryError or StackOverflowError from the parser, so
            // one bad file is recorded against its name instead of ending the worker thread.
            this.exception = new Exception(metaField[ProductImpl.FPATH].stringValue(), ex);
            return;
        }

        boolean source = false;
        // Only types "0" and "b" are reclassified; any other type in metaField[0] is kept and
        // source stays false, so its contents field is stored whenever Cfg.STORE is set.
        if ("0".equals(metaField[ProductImpl.FTYPE].stringValue())
                || "b".equals(metaField[ProductImpl.FTYPE].stringValue()))
        { // set type
            // Text at least as long as the file size counts as source; a 10000 byte file yielding
            // 10000 or more characters becomes "s0", one yielding 800 becomes "b".
            if (handler.toString().length() >= this.size)
            {
                metaField[ProductImpl.FTYPE].setValue("s0");
                source = true;
            }
            else
            {
                metaField[ProductImpl.FTYPE].setValue("b");
                source = false;
            }
        }

        Document doc = new Document();
        final String extractedText = handler.toString();

        // Checked after the type has been set, so an empty extraction still leaves metaField[0]
        // changed for the caller even though nothing is indexed.
        if (extractedText.length() == 0)
        {
            this.exception = new Exception(metaField[ProductImpl.FPATH].stringValue()
                    + ", no text returned by Tika extraction");
            return;
        }

        final Field contentsField;
        // Source text is never stored, only indexed; stored binary text is capped by the Tika
        // parse length.
        if (!source && Cfg.STORE)
        { // hope if not a source it is a small binary
            contentsField = new Field("contents", extractedText,
                    Field.Store.YES, Field.Index.ANALYZED_NO_NORMS,
                    Field.TermVector.WITH_POSITIONS_OFFSETS);
        }
        else
        {
            contentsField = new Field("contents", extractedText,
                    Field.Store.NO, Field.Index.ANALYZED_NO_NORMS,
                    Field.TermVector.WITH_POSITIONS_OFFSETS);
        }

        doc.add(contentsField);

        try
        {
            // metaField[1] is used above as the file name in every message, so the array needs at
            // least two entries.
            Extractor.addFields(doc, metaField);

            if (term == null)
            {
                this.writer.addDocument(doc);
            }
            else
            {
                // Update deletes documents matching term before adding, so reindexing a file
                // replaces its entry instead of duplicating it.
                this.writer.updateDocument(term, doc);
            }
        }
        catch (Exception ex)
        {
            this.exception = ex;
            return;
        }

        // Cleared on success so getException returns null only when the document reached the
        // writer.
        this.exception = null;
    }

    /**
     * Get last exception.
     * 
     * @return last Exception captured or null.
     */
    public Exception getException()
    {
        return this.exception;
    }

    /**
     * Return if this platform supports thread CPU time measurement
     * 
     * @return boolean
     */
    public static boolean haveThreadCpuTime()
    {
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        return bean.isThreadCpuTimeSupported() && bean.isThreadCpuTimeEnabled();
    }

    /**
     * Get CPU time for the given thread.
     * 
     * @param thId
     *            The thread ID of the thread.
     * @return long
     */
    public static long getCpuTimeInNanos(long thId)
    {
        // Returns -1 when the thread is not alive or CPU time measurement is disabled; check
        // haveThreadCpuTime first.
        return ManagementFactory.getThreadMXBean()
                .getThreadCpuTime(thId);
    }
}
