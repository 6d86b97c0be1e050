/*
 * Stand-in for the signature data set library (not served by any registry): a small replacement
 * written for this project from its callers.
 */
package com.solridex.signatures.dataitems;

/** A release of the data set; its file id names the outer (archive) file it came in. */
public class Release implements DataItem {
  private final long fileId;

  public Release(long fileId) {
    this.fileId = fileId;
  }

  public long getFileId() {
    return fileId;
  }
}
