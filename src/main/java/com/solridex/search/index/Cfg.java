/*
 * Holds process-wide settings in static fields, all fixed when the class loads except the three
 * highlight values, which setHighlightParms can change. System properties set the analyzer,
 * encoding and on/off flags. The static block then takes one of two paths: when the config.file
 * property names an existing file, it reads values through Props and calls findHost, which detects
 * EC2 from the instance metadata service or maps a cluster host name to a node number; otherwise
 * it fills in fixed product defaults. Accessor reads PART1 and PART2, and BdbFile reads IS_EC2 and
 * hostName, so both depend on this block having run.
 */
package com.solridex.search.index;

import java.io.File;
import java.net.InetAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.util.Version;

public class Cfg {
	
	private static final Log log = LogFactory.getLog( Cfg.class );
	static boolean bWindows = System.getProperty("os.name").startsWith("Windows");
	
	//Analyzers
	public static final String ANALYZER_EXE = "exe";
	public static final String ANALYZER_V1  = "v1";
	public static final String ANALYZER_V2  = "v2";
	private static final String ANALYZER_DEFAULT = ANALYZER_EXE;
	
	public static final String ENCODING_ISO_ASCII = "US-ASCII";
	public static final String ENCODING_ISO_8859  = "ISO-8859-1";
	public static final String ENCODING_UTF8      = "UTF-8";
	public static final String ENCODING_UTF16LE   = "UTF-16LE";
	public static final String ENCODING_UTF16BE   = "UTF-16BE";
	
	//Values that can be overriden by System Property-s
	public static final String ANALYZER = System.getProperty("codesearch.analyzer", ANALYZER_DEFAULT).toLowerCase();
	
	/**
	 * Uppercased, as ANALYZER above is lowercased, so property values match the constants in
	 * whatever case they are given.
	 */
	public static final String ANALYZER_EXE_ENCODING = System.getProperty("codesearch.exec.encoding", ENCODING_ISO_ASCII).toUpperCase();
	
	/**
	 * Defaults to 2048 when CodesearchProperties.IS_VNEXT is true and to 1024 otherwise; only the
	 * product path parses it, while the config-file path reads max_clause_count instead.
	 */
	private static final String MAX_CLAUSES = CodesearchProperties.IS_VNEXT ? System.getProperty("lucene.max.clauses","2048"):System.getProperty("lucene.max.clauses","1024");

	public static final boolean DETECTOR_UTF8 = true; //true=enable runtime detection of UTF-8 encoding of file
	/**
	 * Only the exact lowercase text "true" turns a flag on; "TRUE" or "yes" leave it false.
	 */
	public static final boolean APIX          = ("true").equals(System.getProperty("codesearch.apix", "false"));
	public static final boolean STORE         = ("true").equals(System.getProperty("codesearch.store", "false"));
	public static final boolean WILDCARD      = ("true").equals(System.getProperty("codesearch.wildcard", "false"));
	public static final boolean myDebug       = ("true").equals(System.getProperty("codesearch.debug", "false"));
	public static final boolean DEV_LICENSE_DEBUG = ("true").equals(System.getProperty("posse.devLicenseDebug", "false"));
	/**
	 * Node numbers that findHost assigns to the five dev-cluster hosts, in host order.
	 */
	static final int NODE_00 = 0;
	static final int NODE_01 = 1;
	static final int NODE_02 = 2;
	static final int NODE_03 = 3;
	static final int NODE_04 = 4;
	
	//Source storage locations
	public static final String URL_S3            = "http://srcstore-bucket.example/";
	public static final String URL_S3_NBHOOD     = "http://nbstore-bucket.example/";
	public static final String URL_YRAID         = "http://mirror-host.example/s3-sources/";
	public static final String DISK_YRAID        = "/net/yraidnew/Volumes/raid/S3/s3-sources/";

	public static final String URL_YRAID_NBHOOD  = "http://mirror-host.example/s3-nbhood/";
	public static final String DISK_YRAID_NBHOOD = "/net/yraidnew/Volumes/raid/S3/s3-nbhood/";
	
	/**
	 * Instance metadata address, which answers only on EC2; findHost parses its reply as the
	 * launch index.
	 */
	static final String URL_EC2_LAUNCH_INDEX = "http://169.254.169.254/latest/meta-data/ami-launch-index";
	
	public static final Version LUCENE_VERSION = Version.LUCENE_35;

	 //Indexing Const-s
	 // Maximum token length used when indexing.
	static final int MAX_TOKEN_LENGTH = 128;
	
	/**
	 * Loaded only on the config-file path; it stays null otherwise.
	 */
	static Props props;
	static final String PROP_FRAG_DEFAULT          = "number_fragments";
	static final String PROP_FRAGMENT_SIZE         = "sizeof_fragments";
	static final String PROP_NUM_BYTES_FOR_HIGHLIGHT = "number_chars_to_highlight";
	static final String PROP_MAX_CLAUSE_COUNT = "max_clause_count";
	static final String PROP_OPENSEARCH_INDEX = "opensearch_index";
	static final String PROP_PRODUCT = "product";
	static final String PROP_NUM_DOCS_TO_INDEX = "num_docs_to_index";
	static final String PROP_NUM_DOCS_BEFORE_MSG = "num_docs_before_msg";
	static final String PROP_NUM_INDEXING_THREADS = "num_indexing_threads";
	static final String PROP_IS_CLUSTER = "is_cluster";
	static final String PROP_IS_REPORTING = "is_reporting";
	static final String PROP_PART1 = "part1";
	static final String PROP_PART2 = "part2";
	static int    FRAG_DEFAULT;
	static int    FRAGMENT_SIZE;
	static int    NUM_BYTES_FOR_HIGHLIGHT;
	public static int MAX_CLAUSE_COUNT;
	static String OPENSEARCH_INDEX;
	public static boolean PRODUCT;
	static int NUM_DOCS_TO_INDEX;
	static int MAX_FILES_PER_INDEX;
	static int NUM_DOCS_TO_INDEX_PER_RELEASE;
	static int NUM_DOCS_BEFORE_MSG;
	public static int NUM_INDEXING_THREADS;
	static boolean IS_CLUSTER;
	static boolean IS_REPORTING;
	static String PART1;
	static String PART2;
	
	static boolean IS_EC2;
	static int hostId;
	static String hostName;
	
	static {
		String p;
		
		String configFileName = System.getProperty("config.file");
		// A null property or a path that does not exist selects the product defaults in the else
		// branch.
		if (configFileName != null && new File(configFileName).exists()) {
			log.info("Configuring Codesearch on EC2");
			PRODUCT = false;
			try {
				props = new Props(new File(configFileName));

				// Each optional value falls back to its default when absent, but a present
				// non-integer value throws and stops class loading below.
				p = props.getProperty(PROP_FRAG_DEFAULT);             FRAG_DEFAULT            = p != null ? Integer.parseInt(p) : 3;
				p = props.getProperty(PROP_FRAGMENT_SIZE);            FRAGMENT_SIZE           = p != null ? Integer.parseInt(p) : 150;
				p = props.getProperty(PROP_NUM_BYTES_FOR_HIGHLIGHT); NUM_BYTES_FOR_HIGHLIGHT = p != null ? Integer.parseInt(p) : 100000;
				p = props.getProperty(PROP_MAX_CLAUSE_COUNT);        MAX_CLAUSE_COUNT        = p != null ? Integer.parseInt(p) : 20000;
				OPENSEARCH_INDEX                                                             = props.getProperty(PROP_OPENSEARCH_INDEX);
				PART1                                                                        = props.getProperty(PROP_PART1);
				PART2                                                                        = props.getProperty(PROP_PART2);
			} catch (Exception ex) {
				// Thrown from a static initializer, this surfaces as ExceptionInInitializerError,
				// and later uses of Cfg fail with NoClassDefFoundError.
				throw new RuntimeException("Failed reading configuration file: " + ex); // Something's wrong, stop now.
			}

			// A missing property reaches Integer.parseInt as null and throws. Any failure resets
			// every value in this group to the catch defaults, even values already parsed: with
			// num_docs_to_index=5000 and num_indexing_threads absent, NUM_DOCS_TO_INDEX ends up at
			// 1000.
			try {
				NUM_DOCS_TO_INDEX     = Integer.parseInt(props.getProperty(PROP_NUM_DOCS_TO_INDEX));
				MAX_FILES_PER_INDEX   = NUM_DOCS_TO_INDEX;
				NUM_DOCS_TO_INDEX_PER_RELEASE = NUM_DOCS_TO_INDEX;
				NUM_DOCS_BEFORE_MSG   = Integer.parseInt(props.getProperty(PROP_NUM_DOCS_BEFORE_MSG));
				NUM_INDEXING_THREADS  = Integer.parseInt(props.getProperty(PROP_NUM_INDEXING_THREADS));
				IS_CLUSTER = "true".equals(props.getProperty(PROP_IS_CLUSTER));
				IS_REPORTING = "true".equals(props.getProperty(PROP_IS_REPORTING));
			} catch (Exception ex) {
				// A non-essential configuration error has occurred. We shall recuperate.
				NUM_DOCS_TO_INDEX = 1000;
				MAX_FILES_PER_INDEX = NUM_DOCS_TO_INDEX;
				NUM_DOCS_TO_INDEX_PER_RELEASE = NUM_DOCS_TO_INDEX;
				NUM_DOCS_BEFORE_MSG = 100;
				NUM_INDEXING_THREADS = 10;
				IS_CLUSTER = false;
				IS_REPORTING = false;
			}
			// Must run after IS_CLUSTER is set, because findHost branches on it.
			hostId = findHost();
		} else {
			log.info("Configuring Codesearch");
			configFileName    = null;
			PRODUCT           = true;
			IS_CLUSTER        = false;
			IS_REPORTING      = false;
			// hostName stays null on this path, and BdbFile tests for null before using it.
			IS_EC2            = false;
			OPENSEARCH_INDEX     = null;
			NUM_DOCS_TO_INDEX = 0;
			MAX_FILES_PER_INDEX   = 0;
			NUM_DOCS_BEFORE_MSG   = 0;
			NUM_DOCS_TO_INDEX_PER_RELEASE = 0;
			NUM_INDEXING_THREADS  = 0;
			
			FRAG_DEFAULT            = 3;
			FRAGMENT_SIZE           = 150;
			NUM_BYTES_FOR_HIGHLIGHT = 100000;
			try {
				// A non-integer lucene.max.clauses falls back to 1024 with a warning instead of
				// stopping class loading.
				MAX_CLAUSE_COUNT = Integer.parseInt(MAX_CLAUSES);
			} catch (Exception ex) {
				MAX_CLAUSE_COUNT = 1024;
				log.warn("lucene.max.clauses property is not an integer, using 1024.");
			}
			hostId = -1;
		}
	}

	// Method to set the NUM_BYTES_FOR_HIGHLIGHT, FRAGMENT_SIZE and FRAG_DEFAULT
	public static void setHighlightParms(int numberOfFragments, int sizeOfFragment, int numChars) {
		// No range check is made, so zero or negative values are stored as given.
		FRAG_DEFAULT = numberOfFragments;
		FRAGMENT_SIZE = sizeOfFragment;
		NUM_BYTES_FOR_HIGHLIGHT = numChars;
	}
	
	/**
	 * Sets IS_EC2 as a side effect and returns the EC2 launch index, a cluster node number, or -1
	 * for a single machine.
	 */
	static int findHost() {
		int id;
		try {
			// Any failure, such as no reply or a non-numeric body, is taken to mean the process is
			// not on EC2.
			id = Integer.parseInt(Util.urlToString(URL_EC2_LAUNCH_INDEX, null));
			IS_EC2 = true;
			log.info("Running on EC2, launch index is " + id);
		} catch (Exception ex) {
			id = -1;
			IS_EC2 = false;
		}
		// On EC2 the host name is never looked up, so hostName stays null.
		if (IS_EC2) return id;
		try {
			hostName = InetAddress.getLocalHost().getHostName();
			// Lowercased so the compile2- comparisons here and in BdbFile match however the OS
			// reports case.
			hostName = hostName.toLowerCase();
			log.info("Host is " + hostName);
		} catch (Exception ex) {
			throw new RuntimeException("Failed to get hostname: " + ex);
		}
		if (IS_CLUSTER) {
			// For example, host compile2-03 gets NODE_02, which is 2; any other name leaves id at
			// -1 and fails below.
			if      ("compile2-01".equals(hostName)) id = NODE_00;
			else if ("compile2-02".equals(hostName)) id = NODE_01;
			else if ("compile2-03".equals(hostName)) id = NODE_02;
			else if ("compile2-04".equals(hostName)) id = NODE_03;
			else if ("compile2-05".equals(hostName)) id = NODE_04;
			if (id == -1) throw new RuntimeException("Cluster build must be either EC2 or dev cluster");
			log.info("Running on dev cluster");
		} else {
			// Outside cluster mode id stays -1, whatever the host name.
			log.info("Running on single machine");
		}
		
		return id;
	}
}
