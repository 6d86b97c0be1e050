package com.solridex.search.index;

import java.io.File;
import java.io.Reader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Base class for turning a file into a Lucene Document; subclasses supply the per-format
 * extraction.
 */
public abstract class Extractor {

  private static final Log log = LogFactory.getLog(Extractor.class);
  
  /*
   * Term vector setting used for the contents field.
   */
  static final Field.TermVector CONTENT_FTV = Field.TermVector.WITH_POSITIONS_OFFSETS;
  /**
   * Name of the field holding the file text; the highlighter in FragmentWorker reads the same
   * field name.
   */
  public static final String STR_CONTENTS = "contents";
  protected LuceneIndex luc;

  void setLuceneIndexObject(LuceneIndex luc) {
    this.luc = luc;
  }

  LuceneIndex getLuceneIndexObject() {
    return luc;
  }

  /**
   * Creates a {@link Document} for the file with the given fields.
   * @param file The file path
   * @param field The fields as specified by {@link LuceneIndex}.createDocument
   * @return A {@link Document} with appropriate fields set
   * @throws Exception
   */
  public abstract Document getDocument(File file, Field[] field) throws Exception;

  /**
   * Default implementation returns null.
   */
  public Document getDocument(Reader file, Field[] field) throws Exception {
    return null;
  }

  /**
   * Adds the non-null fields to the document. Always returns null.
   * 
   * @param doc
   * @param field
   * @throws Exception
   */
  public static Document addFields(Document doc, Field[] field) throws Exception {
    // A null array or null entries are skipped, so callers may pass sparse field arrays.
    if (field != null) {
      for (int i = 0; i < field.length; i++) {
        if (field[i] != null) {
          doc.add(field[i]);
        }
      }
    }
    // The document passed in is changed in place; callers must use doc, not the return value.
    return null;
  }
}
