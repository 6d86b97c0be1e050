/*
 * Command-line entry point whose main dispatches on the first argument and the argument count.
 * create builds an index through ProductIndex from an index path, one files folder, an options
 * number, a thread count and comma-separated exclusions, then logs a CreateComplete summary.
 * product_create and product_append feed every entry of a folder into a ProductImpl index. The
 * search commands query through ZSearcher or ProductSearch and then wait for SearchBean's executor
 * to terminate. The remaining commands count source files in the files table, rebuild indexes, or
 * run fixed-id lookups against SigsUtil.
 */
package com.solridex.search.index;

import com.solridex.search.api.CreateComplete;
import com.solridex.search.api.Product;
import com.solridex.search.api.ProductIndex;
import com.solridex.search.api.ProductSearch;
import com.solridex.search.product.ProductImpl;
import com.solridex.signatures.dataitems.FileItem;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.queryParser.QueryParser;

/** Command-line driver for creating and searching indexes. */
public class SearchApp
{
    private static final Log log = LogFactory.getLog(SearchApp.class);

    /**
     * Single instance through which the static main reaches the private build and test methods.
     */
    static SearchApp app = new SearchApp();
    
	static final int DEFAULT_FRAGMENTS = 1;
	static final int QUERY_COUNT = 10;
	static final int DOCUMENT_LIMIT = 100;

	/**
	 * Chosen once at class load from the os.name system property; it also selects NEW_LINE and the
	 * directories used in xdiTest.
	 */
	static boolean bWindows = System.getProperty("os.name").startsWith("Windows");
	
    static String NEW_LINE = bWindows ? "\r\n" : "\n";

    // wildcard exclusions for cvs, jasper, git, svn, hg
    private static final String EXCL_CVS = "**\\CVS";
    private static final String EXCL_JSP = "**\\*_jsp.java";
    private static final String EXCL_GIT = "**\\.git";
    private static final String EXCL_SVN = "**\\.svn";
    private static final String EXCL_HG = "**\\.hg";
    
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args)
    {
    	// create needs at least a command, index path and files path
    	if (args.length == 0 || ("create".equals(args[0]) && args.length <= 2))
    	{
    		// Reached with no arguments, or with create plus at most an index path. The usage
    		// lines are logged and main returns.
    		log.info("java -cp .;<solridexInstallPath>/tomcat/webapps/solridexScanEngine/WEB-INF/lib/* com.solridex.search.index.SearchApp create index_path files_path options num_threads exclusions");
    		log.info("Example:  java -cp .;C:/solridex_trunk/tomcat/webapps/solridexScanEngine/WEB-INF/lib/* com.solridex.search.index.SearchApp create C:/solridex_trunk/Workspaces/six/index D:/scans/test1 3 12 \"\"");
    		return;
    	}

    	String indexPath = args.length > 1 ? args[1] : null;
    	// Only args[2] becomes a files folder, wrapped as a one-element array because indexDocs
    	// takes an array.
    	String[] fileFolders = args.length > 2 ? new String[]{args[2]} : null;
    	// Defaults used when args[3] and args[4] are absent: options 3 and one thread.
    	int options = 3;
    	int numThreads = 1;
    	String excl = null;

    	// With exactly three arguments none of the cases match, so options stays 3 and numThreads
    	// stays 1. Four, five and six arguments add, in order, options, thread count and
    	// exclusions.
    	switch (args.length)
    	{
    	case 4:
    		options = Integer.parseInt(args[3]);
    		break;
    	case 5:
    		options = Integer.parseInt(args[3]);
    		numThreads = Integer.parseInt(args[4]);
    		break;
    	case 6:
    		options = Integer.parseInt(args[3]);
    		numThreads = Integer.parseInt(args[4]);
    		excl = args[5];
    		break;
    	}
    	
		if ("create".equals(args[0]))
		{
	    	List<Exception> vEx = new ArrayList<Exception>();
			Set<String> exclusions;
			if (excl == null)
			{
				// With no sixth argument the five version-control and generated-file patterns are
				// excluded by default.
				exclusions = new HashSet<String>(Arrays.asList(new String[] { EXCL_CVS, EXCL_JSP, EXCL_GIT, EXCL_SVN, EXCL_HG }));
			}
			else if (excl.length() == 0)
			{
				// An explicitly empty sixth argument (passed as "") turns off all exclusions.
				exclusions = new HashSet<String>();
			}
			else
			{
				// Entries are not trimmed, so "a, b" yields "a" and " b" with a leading space.
				String[] sa = excl.split(",");
				exclusions = new HashSet<String>(Arrays.asList(sa));
			}
			log.info("Exclusions: " + exclusions);

			try
	        {
		        // The returned list is reported as the exception count. A thrown exception instead
		        // ends main before any CreateComplete is built.
		        vEx = ProductIndex.indexDocs(indexPath, fileFolders, exclusions, options, numThreads);
		        log.info("Created index " + indexPath + ", " + vEx.size() + " exceptions, " + numThreads + " threads");
	        }
	        catch (Exception ex)
	        {
	        	log.info("Create exception: " + ex);
	        	return;
	        }
	        CreateComplete cc = new CreateComplete();
	        cc.setStatus("Success");
	        cc.setIndex(indexPath);
	        cc.setFilesDir(fileFolders[0]);
			String[] sa = new String[vEx.size()];
			int i = 0;
			for (Exception ex : vEx)
			{
				// Each exception is flattened to "message: cause" for the summary.
				sa[i++] = ex.getMessage() + ": " + ex.getCause();
			}
	        cc.setExceptions(sa);
	        log.info(cc);
		}
		else
		{
			// This check must come before the generic two-argument branch further down, or "build
			// codesearch" would be taken as an index directory and a files directory.
			if (args.length == 2 && "build".equals(args[0]) && "codesearch".equals(args[1]))
	    	{
				// (re)build index with files in default locations
				app.build();
	    	}
			else if (args.length == 3 && "product_create".equals(args[0]))
			{
				// create product index
				File[] files = (new File(args[2])).listFiles();
				
				Product product = new ProductImpl(args[1]);
				try
				{
					// openForCreate starts a new index, whereas the product_append branch opens
					// the same kind of index with openForUpdate.
					product.openForCreate(0);
					for (File file : files)
					{
						log.info("Adding " + file.getName());
						
						Properties metaData = new Properties();
						// no version provided
						metaData.setProperty("ftype", "s"); // all are treated as source
						metaData.setProperty("fpath", file.getPath());
						metaData.setProperty("fname", file.getName());
						// Each file's stream is passed along with its size in bytes from
						// FileUtils.sizeOf.
						product.storeDocument(new FileInputStream(file), metaData, FileUtils.sizeOf(file));
					}
					product.closeIndex();
				}
				catch (Exception ex)
				{
					// Any failure stops the remaining files and is only logged.
					log.info("init: " + ex);
				}
			}
			else if (args.length == 3 && "product_append".equals(args[0]))
			{
				// append to product index
				File[] files = (new File(args[2])).listFiles();
				
				Product product = new ProductImpl(args[1]);
				try
				{
					product.openForUpdate(0);
					for (File file : files)
					{
						log.info("Appending " + file.getName());
						
						Properties metaData = new Properties();
						// no version provided
						metaData.setProperty("ftype", "s"); // all are treated as source
						metaData.setProperty("fpath", file.getPath());
						metaData.setProperty("fname", file.getName());
						product.storeDocument(new FileInputStream(file), metaData, FileUtils.sizeOf(file));
					}
					product.closeIndex();
				}
				catch (Exception ex)
				{
					log.info("init: " + ex);
				}
			}
			else if (args.length == 3 && "search".equals(args[0]) && "codesearch".equals(args[1]))
	    	{
				try
				{
					// QUERY_COUNT caps the number of hits requested, and the loop logs the
					// contents length of each hit.
					SearchResult sr = ZSearcher.search(args[2], 0, QUERY_COUNT, 3, 150, 75000, "<b>", "</b>", -1);
					for (int i=0; i<sr.getHits(); ++i)
					{
						log.info(sr.getContentsLength(i));
					}
				}
				catch (Exception ex)
				{
					log.info(ex);
				}
	    		// shutdown lets already submitted search tasks finish. The empty loop keeps main
	    		// from returning until isTerminated reports that they have.
	    		SearchBean.executor.shutdown();    // shut down search threads
	    		while (!SearchBean.executor.isTerminated())
				{
				}
	    	}
			else if (args.length == 3 && "regex".equals(args[0]) && "codesearch".equals(args[1]))
	    	{
				try
				{
					SearchResult sr = ZSearcher.searchRegex(args[2], 0, QUERY_COUNT, 3, 150, 75000, "<b>", "</b>", -1);
	            	log.info("Number of hits is " + sr.getHits());
					for (int i=0; i<sr.getHits(); ++i)
					{
						log.info(sr.getContentsLength(i));
					}
				}
				catch (Exception ex)
				{
					log.info(ex);
				}
	    		SearchBean.executor.shutdown();    // shut down search threads
	    		while (!SearchBean.executor.isTerminated())
				{
				}
	    	}
			else if (args.length == 3 && "product_search".equals(args[0]))
			{
				try
				{
					int start = 0;
					int count = 10;
					int fragments = 3;
					int fragmentSize = 150;
					int numBytesForHighlight = 75000;
					String tagStart = "<b>";
					String tagEnd = "</b>";
					// The index directory is formed from a fixed base path plus args[1] as the
					// workspace name.
					String indexDir = "c:/solridex/6.0/workspaces/" + args[1] + "/index";
					String query = args[2];
	            	// Escaping makes Lucene's query syntax characters literal, so a+b is searched
	            	// as a\+b rather than parsed as an operator.
	            	query = QueryParser.escape(query);
					log.info(query);
					SearchResult sr = ProductSearch.searchOld(indexDir, query, start, count, fragments, fragmentSize, numBytesForHighlight,
						tagStart, tagEnd, 0);
	            	for (int i=0; i<sr.getHits(); ++i)
	            	{
	            		log.info("**************************************");
	            		log.info("File: " + sr.get(i, "fname") + "\nPath: " + sr.get(i, "fpath") + "\nType: " + sr.get(i, "ftype"));
	            		for (String fragment : sr.getFragments(i))
	            		{
	            			log.info("<-------------Fragment-------------->");
	            			log.info(fragment);
	            		}
	            	}
				}
				catch (Exception ex)
				{
					log.info(ex);
				}
	    		SearchBean.executor.shutdown();    // shut down search threads
	    		while (!SearchBean.executor.isTerminated())
				{
				}
			}
			else if (args.length == 3 && "product_regex".equals(args[0]))
	    	{
				try
				{
					SearchResult sr = ProductSearch.searchRegex(args[1], args[2], 0, QUERY_COUNT, 3, 150, 75000, "<b>", "</b>");
	            	// The total hit count is logged, but the loop only walks the hits held in the
	            	// result.
	            	log.info("Total hits is " + sr.getTotalHits());
					for (int i=0; i<sr.getHits(); ++i)
					{
						log.info(sr.getContentsLength(i));
					}
				}
				catch (Exception ex)
				{
					log.info(ex);
				}
	    		SearchBean.executor.shutdown();    // shut down search threads
	    		while (!SearchBean.executor.isTerminated())
				{
				}
	    	}
			else if (args.length == 1 && "count_files".equals(args[0]))
			{
				// iterate through all files in files table and determine if extension is a source language
				SigsUtil sigs;
				Iterator<FileItem> listFI;
				int countSource = 0, countNonSource = 0;
				FileItem fi = null;
	            try
	            {
					sigs = new SigsUtil();
					listFI = sigs.getFiles();
					log.info("There are " + sigs.getNumFiles() + " files in the files table.");
	            }
	            catch (Exception ex)
	            {
	            	log.info("Cannot get files list: " + ex);
	            	return;
	            }
				while (listFI.hasNext())
				{
					fi = listFI.next();
					// A name with no extension yields null and is counted as non-source.
					String ext = OpenSearchIndex.getFileExtension(fi.getName());
					if (ext == null)
					{
						countNonSource++;
					}
					else
					{
						// A code of -1 means no known language for the extension, so the file
						// counts as non-source.
						int langCode = OpenSearchIndex.langMap.findLanguageFromExt(ext);
						if (langCode == -1)
						{
							countNonSource++;
						}
						else
						{
							countSource++;
						}
					}
				}
				log.info("Total source files: " + countSource + ", total non-source files: " + countNonSource);
			}
			else if (args.length == 2)
	    	{
				// Any other two-argument command is taken as an index directory followed by a
				// files directory.
				app.build(args[0], args[1]);
	    	}
			else if (args.length == 1 && "xditest".equals(args[0]))
	    	{
		        try
		        {
					app.xdiTest();
		        }
		        catch (Exception ex)
		        {
		        	log.info(ex);
		        }
	    	}
	        else switch (args.length)
	        {
	        	case 2:
		        	app.test1();
		        	break;
	        	// Every combination not matched above ends here with a warning.
	        	default:
	        		log.info("Wrong parameters.");
	        }
		}
    }

    /**
     * Looks up a fixed release id in a SigsUtil opened on two directories chosen by operating
     * system. It builds one HTML line describing the release into sb, then logs the release's file
     * ids and their count.
     */
    private void xdiTest() throws Exception
    {
    	long rId = 2902414;
    	
    	SigsUtil sigs;
    	String xdi, cl;
    	if (bWindows)
    	{
    		xdi = "d:/2.15/xdi";
    		cl = "d:/2.15";
    		log.info("Windows");
    	}
    	else
    	{
    		xdi = "/net/fileserver.example/Volumes/raid/signatures/unreleased/CL2.16_RC1/extras/CL/2.16/xdi";
    		cl = "/net/fileserver.example/Volumes/raid/signatures/unreleased/CL2.16_RC1/PDL/CL/2.16";
    	}
    	sigs = new SigsUtil(cl, xdi);
		StringBuffer sb = new StringBuffer();

		SigsUtil.ReleaseRow row = sigs.getReleaseInfo(rId);
		long s3OuterFile = sigs.getOuterFileId(rId);
		// Integer division groups outer file ids into directories. For example, id 60000 gives
		// 60000/25000 = 2.
		long s3Dir = s3OuterFile/25000;
		// An empty release path yields a plain note. Otherwise the line is a link built from the
		// directory number and the outer file id.
		if (row.getReleaseFilePath().length()==0)
		{
			sb.append("No release path for " + rId + " (" + s3Dir + "/" + s3OuterFile + ")<br>");
		}
		else
		{
			sb.append("<a href=\"http://compile.example/s3-nbhood/" + s3Dir + "/" + s3OuterFile + "\">" + sigs.getReleasePath(rId) + "</a> (rId=" + rId + ") (vId=" + row.getVersionId() + ") (cId=" + row.getComponentId() + ")<br>");				
		}
		// The first id is logged separately, then every id, then the total, so an empty release
		// logs only the no-files note and a count of 0.
		long[] fIds = sigs.getFilesForRelease(rId);
		if (fIds.length > 0)
		{
			log.info("Release " + rId + " has file " + fIds[0]);
		}
		else
		{
			log.info("No files for release");
		}
		for (long f : fIds)
		{
			log.info("File is in release: " + f);
		}
		log.info(fIds.length + " files in release");
		log.info("sb is " + sb.toString());
    }
    
	/**
	 * Looks up a fixed release's path and row through SigsUtil. On failure s takes the exception
	 * message, so the final log line always has a value.
	 */
	private void test1()
    {
		String s;
    	try
        {
	    	SigsUtil sigs = new SigsUtil();
	    	s = sigs.getReleasePath(1656116);
	    	log.info(s.length());
	    	SigsUtil.ReleaseRow row = sigs.getReleaseInfo(1656116);
			log.info("row is " + row.component_id);
        }
        catch (Exception ex)
        {
        	log.info(ex);
        	s = ex.getMessage();
        }
		log.info(s);
    }

	/**
	 * Rebuilds from OpenSearchIndex's default locations. Exceptions are logged rather than
	 * rethrown, so main carries on to return normally.
	 */
	private void build()
	{
	    try
        {
	    	OpenSearchIndex.build();
        }
        catch (Exception ex)
        {
	        log.info("build: " + ex);
        }
	}

	/**
	 * Delegates to SearchBean.build with the two command-line directories. Failures are only
	 * logged.
	 */
	private void build(String indexDir, String filesDir)
	{
	    try
        {
	    	SearchBean.build(indexDir, filesDir);
        }
        catch (Exception ex)
        {
	        log.info("build: " + ex);
        }
	}
}
