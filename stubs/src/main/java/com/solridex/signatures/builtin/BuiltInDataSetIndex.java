/*
 * Stand-in for the signature data set library (not served by any registry): a small replacement
 * written for this project from its callers. It reads <xdi dir>/releases.txt, whose lines are
 * "releaseId<tab>fileId,fileId,..." (see BuiltInDataSet for the whole format).
 */
package com.solridex.signatures.builtin;

import com.solridex.signatures.DataSetException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** The reverse index of a data set: the files of each release. */
public class BuiltInDataSetIndex {
  private final Map<Long, long[]> filesByRelease = new HashMap<Long, long[]>();

  public BuiltInDataSetIndex(File xdiDir) throws DataSetException {
    for (String[] f : BuiltInDataSet.readLines(new File(xdiDir, "releases.txt"))) {
      filesByRelease.put(Long.parseLong(f[0]), BuiltInDataSet.parseIds(f.length > 1 ? f[1] : ""));
    }
  }

  public long[] getFilesForRelease(long releaseId) throws DataSetException {
    long[] fIds = filesByRelease.get(releaseId);
    if (fIds == null) {
      throw new DataSetException("No release " + releaseId + " in the reverse index");
    }
    return fIds;
  }
}
