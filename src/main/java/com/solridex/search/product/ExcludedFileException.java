/*
 * Checked exception that can also carry a file path, which no constructor sets; it stays null
 * until setFilePath is called.
 */
package com.solridex.search.product;

public class ExcludedFileException extends Exception {
  String filePath;

  public ExcludedFileException() {
    super();
  }

  public ExcludedFileException(String msg) {
    super(msg);
  }

  public ExcludedFileException(Throwable e) {
    super(e);
  }

  public ExcludedFileException(String msg, Throwable e) {
    super(msg, e);
  }

  /**
   * Hands the suppression and stack-trace flags straight to Exception.
   */
  public ExcludedFileException(String msg, Throwable e,
      boolean enableSuppression, boolean writableStackTrace) {
    super(msg, e, enableSuppression, writableStackTrace);
  }

  public String getFilePath() {
    return filePath;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

}
