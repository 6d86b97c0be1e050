/*
 * Gives access to a signature data set and its reverse index, both opened from directories checked
 * at construction, and to release metadata held in a Derby database. File and release lookups go
 * through the data set, and files-for-release lookups go through the reverse index. Release names,
 * paths and component/version details come from SQL queries that join releases, versions and
 * components. Connections come from a JNDI data source unless the "mode" system property is
 * "batch", in which case an embedded Derby database under the signature directory is opened
 * directly and closeBdb shuts the engine down.
 */
package com.solridex.search.index;

import com.solridex.signatures.DataSetException;
import com.solridex.signatures.builtin.BuiltInDataSet;
import com.solridex.signatures.builtin.BuiltInDataSetIndex;
import com.solridex.signatures.dataitems.FileItem;
import com.solridex.signatures.dataitems.Release;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ListIterator;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SigsUtil {
	private static final Log     log = LogFactory.getLog(SigsUtil.class);
    /**
     * Read once at class load, so setting "mode" later has no effect; it picks the connection
     * route in getConnection and decides whether closeBdb does anything.
     */
    static boolean bBatchMode = "batch".equals(System.getProperty("mode"));
    /**
     * When set, it overrides the default reverse index location of sigDir + "/xdi" in the
     * single-argument constructor.
     */
    static String  xdiProp = System.getProperty("xdi");

	private static String framework = "embedded";
	private String protocol = "jdbc:derby:";
	
	private String sigDir;
	private String bdbDir;
	private String xdiDir;
	private Properties props;
	
	private BuiltInDataSet sigs;
	private BuiltInDataSetIndex xdi;
	
	/**
	 * One joined row of component, version and release data; getReleaseInfo fills every field,
	 * using "" and 0 when the release id is not found.
	 */
	public class ReleaseRow implements Comparable<ReleaseRow> {
		public String cname;
		public long component_id; 
		public String vname;
		public long version_id;
		public String release_file_path;
		public long outer_file_id;
		public long release_id;
		
		public String getReleaseFilePath() {return release_file_path;}
		public long getReleaseId() {return release_id;}
		public long getVersionId() {return version_id;}
		public long getComponentId() {return component_id;}
		
		/**
		 * Orders case-insensitively by component name, then version name, then release file path,
		 * and ignores all ids; e.g. "Lib"/"1.0" sorts before "lib"/"1.1" because the names tie and
		 * "1.0" is less than "1.1". A null name or path throws NullPointerException.
		 */
		public int compareTo(ReleaseRow row) {
			int n;
			if ((n = cname.compareToIgnoreCase(row.cname)) != 0) {
				return n;
			}
			if ((n = vname.compareToIgnoreCase(row.vname)) != 0) {
				return n;
			}
			if ((n = release_file_path.compareToIgnoreCase(row.release_file_path)) != 0) {
				return n;
			}
			return 0;
		}
		
		public String toString() {
			return cname + "(" + component_id + ") " + vname + "(" + version_id + ") " + release_file_path + "(" + release_id + ", " + outer_file_id + ")";
		}
	}
	
	/**
	 * Default constructor
	 */
	public SigsUtil() throws Exception {
		this(Index.OPENSEARCH_FILES);
	}

    public SigsUtil(String sigDir) throws Exception {
        // E.g. sigDir "/data/sigs" with no "xdi" property gives the reverse index directory
        // "/data/sigs/xdi".
        this(sigDir, xdiProp == null? sigDir + "/xdi" : xdiProp);
    }
	
	/**
	 * Requires sigDir, sigDir + "/bdb" and xdiDir to be existing directories, checked in that
	 * order, before either data set is opened; the bdb path is only used later by batch-mode Derby
	 * connections.
	 */
	public SigsUtil(String sigDir, String xdiDir) throws Exception {
		props = new Properties();
        props.put("user", "TDL");
        props.put("password", "<password>");

		this.sigDir = sigDir;
		this.bdbDir = sigDir + "/bdb";
        this.xdiDir = xdiDir;

        File sigDirF = new File(sigDir);
        if (!sigDirF.isDirectory()) {
            throw new Exception("Signature directory does not exist: " + sigDirF.getPath());
        }

        File bdbDirF = new File(bdbDir);
        if (!bdbDirF.isDirectory()) {
            throw new Exception("BDB directory does not exist: " + bdbDirF.getPath());
        }
        File xdiDirF = new File(xdiDir);
        if (!xdiDirF.isDirectory()) {
            throw new Exception("Reverse index directory does not exist: " + xdiDirF.getPath());
        }
        // open signature sigs
		try {
			sigs = new BuiltInDataSet(sigDirF);
		} catch (Throwable t) {
			// Any throwable, including errors, is rethrown as a plain Exception carrying only its
			// message.
			throw new Exception (t.getMessage());
		}

        // open reverse index
		try {
			xdi = new BuiltInDataSetIndex(xdiDirF);
		} catch (Throwable t) {
			throw new Exception (t.getMessage());
		}
	}


	/**
	 * 
	 * @param fId file id to look up
	 * @return <code>FileItem</code> value.  null if fId is not valid
	 */
	public FileItem getFile(long fId) throws DataSetException {
		FileItem fi = sigs.getFile(fId);
		return fi;
	}
	
	/**
	 * 
	 * @param fId file id to get "links" for
	 * @return <code>long [] </code> value.  rIds if success and 0-length if failure
	 */
	public long[] getReleasesForFile(long fId) {
		// Never throws: an unknown file id gives an empty array, and a data set failure is logged
		// at info level and also gives an empty array.
		long []rIds;
		try {
			FileItem fi = sigs.getFile(fId);
			rIds = fi != null ? fi.getReleaseIds() : new long[0];
		} catch (DataSetException ex) {
			log.info(ex);
			rIds = new long[0];
		}
		return rIds;
	}

	/**
	 * 
	 * @param rId release id to get "links" for
	 * @return <code>long [] </code> value.  fIds if success and 0-length if failure
	 */
	public long[] getFilesForRelease(long rId) {
		long[] fIds;
		try {
			// Reads the reverse index rather than the data set; a lookup failure is logged and
			// gives an empty array.
			fIds = xdi.getFilesForRelease(rId);
		} catch (DataSetException ex) {
			log.info(ex);
			fIds = new long[0];
		}
		return fIds;
	}

	/**
	 * 
	 * @return iterator over all files in the signature data set
	 */
	public ListIterator<FileItem> getFiles() throws DataSetException{
		return sigs.getFiles();
	}
	
	public long getNumFiles() throws DataSetException {
		return sigs.getNumFiles();
	}
	
	public ListIterator<FileItem> getReleases() throws DataSetException{
		return sigs.getReleases();
	}

	public String getReleaseName(long rId) throws DataSetException {
		// Resolves the release to its outer file and returns that file's name; an unknown release
		// gives "".
		Release rel = sigs.getRelease(rId);
		String rFName = rel != null? 
				sigs.getFile(rel.getFileId()).getName() : "";
		return rFName;
	}

	public String getFileName(long fId) throws DataSetException {
		FileItem fi = sigs.getFile(fId);
		return fi != null ? fi.getName() : "";
	}

	public long getOuterFileId(long rId) throws DataSetException {
		// Unlike the name lookups, an unknown release id here raises DataSetException rather than
		// returning a default.
		Release rel =  sigs.getRelease(rId);
		if (rel != null) {
			return rel.getFileId();
		}
		throw new DataSetException("getOuterFileId: no Release object for " + rId);
	}
	
	private Connection getConnection() throws Exception {
		// Returns an open connection that the caller must close; only the schema statement is
		// closed here.
		Connection conn = null;
		Context ctx;
	    DataSource ds;
		PreparedStatement ps = null;
		try {
			if (!bBatchMode) {
			    ctx = new InitialContext();
			    // Outside batch mode the connection comes from the container's JNDI data source.
			    ds = (DataSource) ctx.lookup("java:comp/env/jdbc/bdbtest");
			    conn = ds.getConnection();
            } else {
				// create=false makes a missing database under sigDir/bdb fail instead of being
				// created empty.
				conn = DriverManager.getConnection(protocol + bdbDir + ";create=false", props);
				// setup schema for non-webapp derby connection
				ps = conn.prepareStatement(   "set schema ?");
				ps.setString(1, "TDL");
				ps.executeUpdate();
			}
		} catch (NamingException ex) {
			throw (new Exception("Failed getting data source", ex));
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			printSQLException(sqle);
			throw sqle;
		} finally {
			try {
				if(ps!=null) {
					ps.close();
				}
			} catch (SQLException sqle) {
				printSQLException(sqle);
				throw sqle;
			}
		}
		return conn;
	}

	public ReleaseRow getReleaseInfo(long rId) throws Exception {
		Connection conn = null;
		Statement statement = null;
		ResultSet rs = null;
		ReleaseRow row = new ReleaseRow();
		try {
			// get connection
			conn = getConnection();
			statement = conn.createStatement();
			String sql = "select c.name as cname, c.component_id, v.name as vname, v.version_id, r.release_file_path, r.outer_file_id, r.release_id" +
				" from releases r" +
				" join versions v on v.version_id = r.version_id" +
				" join components c on c.component_id = v.component_id" +
				" where r.release_id=" + rId;
			rs = statement.executeQuery(sql);
			int ix;
			// If several rows match, each one overwrites the previous values, so the last row
			// wins; no match yields a row of zeros and empty strings.
			if (rs.next()) {
				do {
					row.cname = rs.getString(1);
					row.component_id = rs.getLong(2);
					row.vname = rs.getString(3);
					row.version_id = rs.getLong(4);
					// The path is read as bytes, decoded with the platform default charset, and
					// cut to its last segment, e.g. "dist/lib/foo.jar" becomes "foo.jar".
					row.release_file_path = new String(rs.getBytes(5));
					ix = row.release_file_path.lastIndexOf("/");
					if (ix != -1) {
						row.release_file_path = row.release_file_path.substring(ix+1);
					}
					row.outer_file_id = rs.getLong(6);
					row.release_id = rs.getLong(7);
				} while (rs.next());
			} else {
				row.release_id = 0;
				row.version_id = 0;
				row.component_id = 0;
				row.outer_file_id = 0;
				row.release_file_path = "";
				row.vname = "";
				row.cname = "";
			}
		} catch (SQLException sqle) {
			printSQLException(sqle);
			throw new Exception("Failed for release id " + rId, sqle);
		} catch (Exception ex) {
			// SQL failures, including those rethrown by getConnection, are caught by the handler
			// above; this one wraps others, such as a failed JNDI lookup.
			throw new Exception("getConnection failure on release " + rId, ex);					
		} finally {
			// Result set, statement and connection are closed in separate blocks, so a failure
			// closing one is printed and does not skip the others.
			try {
				if (rs!=null) {
					rs.close();
					rs = null;
				}
			} catch (SQLException sqle) {
				printSQLException(sqle);
			}
			try {
				if (statement != null) {
					statement.close();
					statement = null;
				}
			} catch (SQLException sqle) {
				printSQLException(sqle);
			}
			try {
				if(conn != null) conn.close();
			} catch (SQLException sqle) {
				printSQLException(sqle);
			}
		}
		return row;
	}

	public String getReleasePath(long rId) {
		Connection conn = null;
		Statement statement = null;
		ResultSet rs = null;
		// Returns "" when no row matches or when the query or connection fails; failures are
		// logged, not thrown.
		String releaseFilePath = "";
		try {
			// get connection
			conn = getConnection();
			statement = conn.createStatement();
			String sql = "select release_file_path from releases where release_id=" + rId;
			rs = statement.executeQuery(sql);
			// Several matching rows leave the value of the last one.
			while (rs.next()) {
				releaseFilePath = new String(rs.getBytes(1));
			}
			// Keeps only the last path segment, e.g. "a/b/x.zip" becomes "x.zip".
			int ix = releaseFilePath.lastIndexOf("/");
			if (ix != -1) {
				releaseFilePath = releaseFilePath.substring(ix+1);
			} 
		} catch (SQLException sqle) {
			log.info("Failed getReleasePath for release id " + rId); 
			printSQLException(sqle);
		} catch (Exception ex) {
			log.info("Failed getConnection in getReleasePath: " + ex);					
		} finally {
			try {
				if (rs!=null) rs.close();
			} catch (SQLException sqle) {
				printSQLException(sqle);
			}
			try {
				if (statement != null) statement.close();
			} catch (SQLException sqle) {
				printSQLException(sqle);
			}
			try {
				if(conn != null) conn.close();
			} catch (SQLException sqle) {
				printSQLException(sqle);
			}
		}
		return releaseFilePath;
	}

	public static void closeBdb() {
        // Only the batch path opens Derby directly, so outside batch mode there is nothing to shut
        // down.
        if (!bBatchMode) return;

		if (framework.equals("embedded")) {
			try {
				// the shutdown=true attribute shuts down Derby
				DriverManager.getConnection("jdbc:derby:;shutdown=true");
			} catch (SQLException se) {    
				if ( 
						(
								se.getErrorCode() == 50000) && ("XJ015".equals(se.getSQLState())) 
								) {
					// we got the expected exception, "Derby shut down normally"
					// Note that for single database shutdown, the expected
					// SQL state is "08006", and the error code is 45000.
					if (log.isInfoEnabled())
						log.info("Derby shut down normally");
				} else {
					// if the error code or SQLState is different, we have
					// an unexpected exception (shutdown failed)
					System.err.println("Derby did not shut down normally");
					printSQLException(se);
				}
			}
		}
	}
	
	public static void printSQLException(SQLException e) {
		// Unwraps the entire exception chain to unveil the real cause of the Exception.
		while (e != null) {
			System.err.println("\n----- SQLException -----");
			System.err.println("  SQL State:  " + e.getSQLState());
			System.err.println("  Error Code: " + e.getErrorCode());
			System.err.println("  Message:    " + e.getMessage());
			e = e.getNextException();
		}
	}
}
