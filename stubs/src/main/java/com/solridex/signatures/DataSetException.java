/*
 * Stand-in for the signature data set library (not served by any registry): a small replacement
 * written for this project from its callers. See builtin/BuiltInDataSet for the data set format.
 */
package com.solridex.signatures;

/** A data set could not be read, or an item asked for is not in it. */
public class DataSetException extends Exception {

  public DataSetException(String msg) {
    super(msg);
  }
}
