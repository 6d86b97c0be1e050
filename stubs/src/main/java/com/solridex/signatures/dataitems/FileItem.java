/*
 * Stand-in for the signature data set library (not served by any registry): a small replacement
 * written for this project from its callers.
 */
package com.solridex.signatures.dataitems;

/** A file of the data set, with the ids of the releases it belongs to. */
public class FileItem implements DataItem {
  private final long id;
  private final String name;
  private final long[] releaseIds;

  public FileItem(long id, String name, long[] releaseIds) {
    this.id = id;
    this.name = name;
    this.releaseIds = releaseIds;
  }

  public long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public long[] getReleaseIds() {
    return releaseIds;
  }
}
