package com.solridex.search.product;

/**
 * Checked exception for work asked of an index that was closed; it ends an indexing thread.
 */
public class ClosedException extends Exception {

  /**
   * The exception is checked, so callers of index work must catch or declare it.
   */
  public ClosedException(String msg) {
    super(msg);
  }
}
