package com.solridex.search.product;

import com.solridex.search.api.Product;
import com.solridex.search.index.CodesearchProperties;
import com.solridex.search.index.Index;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.types.selectors.SelectorUtils;

public class ProductHelper {
  private static final Log log = LogFactory.getLog(ProductHelper.class);

  /**
   * Rejects any file or directory whose path matches one of the exclusion patterns, after both
   * sides are converted to system separators so patterns match on any platform.
   */
  class FileExclusionFilter implements IOFileFilter {
    Set<String> exclusions;

    FileExclusionFilter(Set<String> exclusions) {
      this.exclusions = exclusions;
    }

    public boolean accept(File file) {
      String sysPath =  FilenameUtils.separatorsToSystem(file.getPath());
      for (String exclusion : exclusions) {
        String sysExclusion = FilenameUtils.separatorsToSystem(exclusion);
        // Matching is case-insensitive because the last argument is false.
        if (SelectorUtils.matchPath(sysExclusion, sysPath, false)) {
          return false;
        }
      }
      return true;
    }

    /**
     * The name is ignored and only the directory is tested.
     */
    public boolean accept(File dir, String name) {
      return accept(dir);
    }
    
  }
  
  /**
   * Same rule as FileExclusionFilter, passed as the directory filter so excluded folders are not
   * descended into.
   */
  class DirExclusionFilter implements IOFileFilter {
    Set<String> exclusions;
    
    DirExclusionFilter(Set<String> exclusions) {
      this.exclusions = exclusions;
    }
    
    public boolean accept(File file) {
      String sysPath =  FilenameUtils.separatorsToSystem(file.getPath());
      for (String exclusion : exclusions) {
        String sysExclusion = FilenameUtils.separatorsToSystem(exclusion);
        if (SelectorUtils.matchPath(sysExclusion, sysPath, false)) {
          return false;
        }
      }
      return true;
    }

    public boolean accept(File dir, String name) {
      return accept(dir);
    }
    
  }
  
  /**
   * Shared by all IndexWorker threads; updated only under counterLock.
   */
  int numIndexed;
  int numFailed;
  int threadCount;
  /**
   * iteratorLock guards the shared file iterators and counterLock guards the counters; both are
   * static, so they are shared across every ProductHelper instance.
   */
  private static Object iteratorLock = new Object(), counterLock = new Object();

  public List<Exception> indexDocs(String indexDir,
      String[] paths, Set<String> exclusions,
      int options, int maxBufDocs)
      throws Exception {
    return indexDocs(indexDir, paths, exclusions, options, maxBufDocs, null);
  }
  
  public List<Exception> indexDocs(String indexDir,
      String[] paths, Set<String> exclusions,
      int options, int maxBufDocs, Map <String, int[]> filePathMap)
      throws Exception {

    // An empty paths array makes listFI empty, and the workers then find no files.
    File[] f = new File[paths.length];
    for (int i = 0; i< paths.length; i++) {
      f[i] = new File(paths[i]);
    }

    if (exclusions == null) {
      exclusions = new HashSet<String>();
    }

    List<Iterator<File>> listFI = new ArrayList<Iterator<File>>();
    FileExclusionFilter fileFilter = new FileExclusionFilter(exclusions);
    DirExclusionFilter dirFilter = new DirExclusionFilter(exclusions);
    for (int i = 0; i< paths.length; i++) {
      listFI.add(FileUtils.iterateFilesAndDirs(f[i], fileFilter, dirFilter));
    }
    
    Product product = new ProductImpl(indexDir);
    product.setFilePathMap(filePathMap);
    // delete index and create it
    product.openForCreate(options);
    
    List<Exception> vEx = new ArrayList<Exception>();

    // Reset before the threads are built because each IndexWorker constructor takes the next number from
    // it; the counters are reset too, so the totals logged below are of this run only.
    threadCount = 0;
    numIndexed = numFailed = 0;

    Index.elapsed("Starting " + maxBufDocs + " threads to create " + indexDir);
    
    // start maxBufDocs threads to process the files
    Thread th[] = new Thread[maxBufDocs];
    IndexWorker workers[] = new IndexWorker [maxBufDocs];
    for (int i=0; i<maxBufDocs; i++) {
      th[i] = new Thread(workers[i] = new IndexWorker(listFI, product));
      th[i].start();
    }

    // wait till indexing is done
    boolean interrupted = false;
    try {
      for (int i=0; i<maxBufDocs; i++) {
        th[i].join();
      }
    } catch (InterruptedException ex){
      // If interrupted, the workers are told to stop and are joined before the index is closed,
      // and the run ends as cancelled.
      log.info("join: interrupt: " + ex);
      ((ProductImpl) product).setInterrupt(true);
      for (int i=0; i<maxBufDocs; i++) {
        th[i].join();
      }
      interrupted = true;
    }

    // Closed only after all joins so no worker stores into a closed index.
    product.closeIndex();
    // check for thread exceptions
    for (int i=0; i<maxBufDocs; i++) {
      List<Exception> thListEx = workers[i].getExceptions();
      // thread was cancelled by user 
      int lastIndex = thListEx.size() - 1;
      // A worker ends after logging an InterruptedException or ClosedException, so it can only be
      // last in that worker's list; one such worker marks the whole run cancelled.
      if ( lastIndex >= 0 &&
          (thListEx.get(lastIndex) instanceof ClosedException  || 
              thListEx.get(lastIndex) instanceof InterruptedException)) {
        interrupted = true;
      }
      vEx.addAll(workers[i].getExceptions());
    }
    
    String ff = CodesearchProperties.isVnext() ? " files/folders" : " files";
    log.info("Created index " + indexDir + ", "
        + numIndexed + ff + " indexed, " + numFailed
        + " not indexed, "  + vEx.size()
        + " files had exceptions, " + maxBufDocs + " threads");
    String [] extensions = CodesearchProperties.getInstance().getExcludedExtensions();
    log.info("Excluded patterns: " + Arrays.toString(exclusions.toArray()) + 
        ", excluded extensions: " + Arrays.toString(extensions));
    
    // Thrown after closing and logging so the partial index and counts are still recorded.
    if (interrupted) {
      throw new InterruptedException("Operation was cancelled");
    }
    
    return vEx;
  }

  private void indexFile(Product product, File file) throws Exception {
    Exception ex = null;
    int example = 2;
    switch (example) {
      case 2:
        ex = product.storeDocument(file);
        break;
      default:
        break;
    }
    if (ex != null) {
      // These two are rethrown as they are so callers can tell them apart by type.
      if (ex instanceof ExcludedFileException || ex instanceof NonSourceException) {
        throw ex;
      } else if (ex.getMessage() != null) {
      throw ex;
      } else {
        // A message-less failure is wrapped with the file path so the log shows which file failed.
        throw new Exception(file.getPath(), ex);
      }
    }
  }

  private void indexEmptyFile(Product product, File file) throws Exception {
    Exception ex = null;
    ex = product.storeEmptyDocument(file);
    if (ex != null) {
      throw new Exception(file.getPath(), ex);
    }
  }

  /**
   * Worker that pulls files from the shared iterators one at a time until all root paths are
   * exhausted.
   */
  protected class IndexWorker implements Runnable {
    private int thNum;
    private List<Iterator<File>> listFI;
    private Iterator<File> FI;
    /**
     * Each worker keeps its own position in listFI, so every worker walks through all roots on its
     * own; all share the same iterators under iteratorLock.
     */
    private int eleFI;
    private Product product;
    private List<Exception> vEx = new ArrayList<Exception>();

    IndexWorker(List<Iterator<File>> listFI, Product product) {
      this.listFI = listFI;
      // An empty listFI gives an empty iterator, so the worker ends at once.
      FI = this.listFI.isEmpty() ? Collections.<File>emptyIterator() : this.listFI.get(0);
      // Runs on the calling thread during construction, so no lock is needed.
      thNum = threadCount++;
      this.product = product;
    }

    List<Exception> getExceptions() {
      return vEx;
    }

    public void run() {
      int iLang = 0;
      File fi = null;
      long countNonSourceForThread = 0;

      while (true) {
        // get the next file to be processed
        synchronized(iteratorLock) {
          // hasNext and next happen under one lock so two workers never take the same file or call
          // next on an exhausted iterator.
          if (!FI.hasNext()) {
            eleFI++;
            // move on to the iterator of the next root path
            if (eleFI >= listFI.size()) break;
            FI = listFI.get(eleFI);
            // An empty root goes back to the loop top, which moves on to the following root.
            if (!FI.hasNext()) {
              continue;
            }
          }
          fi = FI.next();
        }

        // Outside vNext, folders are skipped and not counted as indexed or failed.
        if (!CodesearchProperties.isVnext() && fi.isDirectory()) { // skip folders
          countNonSourceForThread++;
          continue;
        }

        boolean isIndexed = false;
        Exception ex = null;
        try {
          indexFile(product, fi);
          isIndexed = true;
        } catch (Exception ex2) {
          // Outside vNext, excluded and non-source files are silent failures and other errors are
          // reported.
          if ( !CodesearchProperties.isVnext()) {
            if (ex2 instanceof ExcludedFileException) {
              // don't report this exception
              isIndexed = false; 
            } else if (ex2 instanceof NonSourceException) {
              // don't report this exception
              isIndexed = false; 
            } else {
              ex = ex2;
              vEx.add(ex);
              if (ex.getMessage() == null) {
                log.info(fi.getPath() + ", " + ex);
              } else {
                log.info(ex.getMessage() +
                    (ex.getCause()==null? "" : ", " + ex.getCause()));
              }
              if (ex2 instanceof InterruptedException ||
                  ex2 instanceof ClosedException) {
                break; // ending this thread
              }
            }
          } else {
            // Trying to index it as an empty file.
            try {
              log.debug("Indexing " + fi.getName() + " as empty: " + ex2);
              indexEmptyFile(product, fi);
              isIndexed = true;
            } catch (Exception ex3) {
              // empty indexing also failed, report the original error
              ex = ex2;
              vEx.add(ex);
              if (ex.getMessage() == null) {
                log.info(fi.getPath() + ", " + ex);
              } else {
                log.info(ex.getMessage() +
                    (ex.getCause()==null? "" : ", " + ex.getCause()));
              }
              if (ex2 instanceof InterruptedException || ex2 instanceof ClosedException) {
                break; // ending this thread
              }
            }
          }
        }

        // increment number indexed
        synchronized(counterLock) {
          // Every file that reaches here adds to exactly one counter, so numIndexed plus numFailed
          // equals the number of files attempted.
          if (isIndexed) numIndexed++; else numFailed++;
        }
      }
    }
  }
}
