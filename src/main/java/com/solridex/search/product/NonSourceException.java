/*
 * Checked exception with an optional file path that stays null until setFilePath is called; it has
 * no constructor for the suppression and stack-trace flags.
 */
package com.solridex.search.product;

public class NonSourceException extends Exception {
  String filePath;

  public NonSourceException() {
    super();
  }

  public NonSourceException(String msg) {
    super(msg);
  }

  public NonSourceException(Throwable e) {
    super(e);
  }

  public NonSourceException(String msg, Throwable e) {
    super(msg, e);
  }

  public String getFilePath() {
    return filePath;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }
}
