/*
 * Stand-in for the signature data set library (not served by any registry): a small replacement
 * written for this project from its callers. It reads a plain text data set.
 *
 * Format: UTF-8 text files, one item a line, fields separated by a tab; blank lines and lines
 * starting with '#' are skipped.
 *   <signature dir>/files.txt     fileId  name  releaseId,releaseId,...  (the list may be empty)
 *   <signature dir>/releases.txt  releaseId  outerFileId
 *   <xdi dir>/releases.txt        releaseId  fileId,fileId,...           (read by BuiltInDataSetIndex)
 */
package com.solridex.signatures.builtin;

import com.solridex.signatures.DataItemListIterator;
import com.solridex.signatures.DataSetException;
import com.solridex.signatures.dataitems.FileItem;
import com.solridex.signatures.dataitems.Release;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/** The files and releases of a signature data set, read once when opened. */
public class BuiltInDataSet {
  private final List<FileItem> files = new ArrayList<FileItem>();
  private final Map<Long, FileItem> fileById = new LinkedHashMap<Long, FileItem>();
  private final Map<Long, Release> releaseById = new LinkedHashMap<Long, Release>();

  public BuiltInDataSet(File signatureDir) throws DataSetException {
    for (String[] f : readLines(new File(signatureDir, "files.txt"))) {
      FileItem fi = new FileItem(Long.parseLong(f[0]), f[1], parseIds(f.length > 2 ? f[2] : ""));
      files.add(fi);
      fileById.put(fi.getId(), fi);
    }
    for (String[] f : readLines(new File(signatureDir, "releases.txt"))) {
      releaseById.put(Long.parseLong(f[0]), new Release(Long.parseLong(f[1])));
    }
  }

  /** The fields of each data line of a data set file. */
  static List<String[]> readLines(File file) throws DataSetException {
    List<String[]> rows = new ArrayList<String[]>();
    try {
      for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
        if (line.trim().length() != 0 && !line.startsWith("#")) {
          rows.add(line.split("\t"));
        }
      }
    } catch (IOException ex) {
      throw new DataSetException("Cannot read " + file + ": " + ex);
    }
    return rows;
  }

  /** Comma-separated ids; an empty string gives none. */
  static long[] parseIds(String s) {
    String[] sa = s.trim().length() == 0 ? new String[0] : s.trim().split(",");
    long[] ids = new long[sa.length];
    for (int i = 0; i < sa.length; i++) {
      ids[i] = Long.parseLong(sa[i].trim());
    }
    return ids;
  }

  /** The file with this id, or null when there is none. */
  public FileItem getFile(long fileId) throws DataSetException {
    return fileById.get(fileId);
  }

  public ListIterator<FileItem> getFiles() throws DataSetException {
    return new DataItemListIterator<FileItem>(files.size()) {
      protected FileItem getItem(int index) {
        return files.get(index);
      }
    };
  }

  public long getNumFiles() throws DataSetException {
    return files.size();
  }

  /** The releases, in file order; the items are Release objects. */
  @SuppressWarnings({"rawtypes", "unchecked"})
  public ListIterator getReleases() throws DataSetException {
    final List<Release> releases = new ArrayList<Release>(releaseById.values());
    return new DataItemListIterator<Release>(releases.size()) {
      protected Release getItem(int index) {
        return releases.get(index);
      }
    };
  }

  /** The release with this id, or null when there is none. */
  public Release getRelease(long releaseId) throws DataSetException {
    return releaseById.get(releaseId);
  }
}
