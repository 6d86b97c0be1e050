/*
 * Builds a Lucene Document whose "contents" field holds text from a Reader or a file, then appends
 * the caller's extra fields through addFields. For a Reader, luc.isOmitContents() chooses between
 * one unstored field fed by the reader and stored fields built chunk by chunk. For a File, the
 * whole text is read through ZSearcher.getTextFile and stored as one field.
 */
package com.solridex.search.index;

import java.io.File;
import java.io.Reader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Extracts text from a reader or a file
 * 
 */

public class TextExtractor extends Extractor {
	private static final Log log = LogFactory.getLog(TextExtractor.class);
	
	@Override
	public Document getDocument(Reader reader, Field[] field) throws Exception {
		Document doc = new Document();
		if (luc.isOmitContents()) {
			// The reader-fed field is indexed with term vectors, but its text is not stored.
			doc.add(new Field("contents", reader, Field.TermVector.WITH_POSITIONS_OFFSETS));
			addFields(doc, field);
		} else {   
			char [] cBuf = new char[32*1024];
			int charsRead;
			
			// add the contents chunk by chunk as stored fields
			while ((charsRead = reader.read(cBuf, 0, cBuf.length)) != -1) {
				doc.add(new Field("contents", String.valueOf(cBuf, 0, charsRead), 
						Field.Store.YES, Field.Index.ANALYZED_NO_NORMS, Field.TermVector.WITH_POSITIONS_OFFSETS));
			}
			
			addFields(doc,field);
		}
		return doc;
	}
	
	@Override
	public Document getDocument(File file, Field[] field) throws Exception {
		Document doc = new Document();
		String text;
		
		text = ZSearcher.getTextFile(file);
		doc.add(new Field("contents", text, Field.Store.YES, Field.Index.ANALYZED_NO_NORMS, Field.TermVector.WITH_POSITIONS_OFFSETS));
		
		addFields(doc,field);

		// return the document
		return doc;
	}
}
