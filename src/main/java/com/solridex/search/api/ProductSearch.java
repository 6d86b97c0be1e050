/*
 * Runs Lucene queries against product indexes and returns hits with highlight fragments and, per
 * document, the character offsets of the query terms it contains. A query string is optionally
 * escaped and quoted according to option bits, then parsed over the "contents" field with AND as
 * the default operator, using an analyzer picked once from Cfg.ANALYZER. The parsed query runs
 * through SearchBean.searchMain on a searcher from ProductImpl. srToQc then reads each hit's term
 * position vector, collects the query's terms with getHitTerms, and narrows phrase-term offsets to
 * the groups QUtil finds within each phrase's slop. Single-directory searchers taken with
 * findSearcher are handed back with releaseSearcher in a finally block, and the close methods drop
 * the searchers and managers ProductImpl holds.
 */
package com.solridex.search.api;

import com.solridex.search.analyze.ExeAnalyzer;
import com.solridex.search.analyze.PalStandardAnalyzerV2;
import com.solridex.search.index.Cfg;
import com.solridex.search.index.Index;
import com.solridex.search.index.PalStandardAnalyzer;
import com.solridex.search.index.ProductAnalyzer;
import com.solridex.search.index.SearchBean;
import com.solridex.search.index.SearchResult;
import com.solridex.search.index.Util;
import com.solridex.search.index.ZSearcher;
import com.solridex.search.product.ProductImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermFreqVector;
import org.apache.lucene.index.TermPositionVector;
import org.apache.lucene.index.TermVectorOffsetInfo;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;

public class ProductSearch {
	private final static Log log = LogFactory.getLog(ProductSearch.class);
	/**
	 * Set once by the static block below and shared by every parse, searchMain call and regex
	 * search in this class.
	 */
	private static Analyzer analyzer;
	/**
	 * Used only to parse queries that begin with "x:", whatever Cfg.ANALYZER selects.
	 */
	private static Analyzer exeAnalyzer = new ExeAnalyzer();
	/**
	 * The leading space makes this a separate clause, and "+" makes it required, so an "x:" query
	 * is limited to documents whose ftype is x.
	 */
	private final static String EXE_EXT = " +ftype:x";

	static {
		// Any value other than the five names, including null, falls back to PalStandardAnalyzer,
		// the same choice as "v1".
		if ("v1".equals(Cfg.ANALYZER))
			analyzer = new PalStandardAnalyzer();
		else if ("exe".equals(Cfg.ANALYZER))
			analyzer = new ExeAnalyzer();
		else if ("v2".equals(Cfg.ANALYZER))
			analyzer = new PalStandardAnalyzerV2();
		else if ("product".equals(Cfg.ANALYZER))
			analyzer = new ProductAnalyzer();
		else if ("standard".equals(Cfg.ANALYZER))
			analyzer = new StandardAnalyzer(Cfg.LUCENE_VERSION);
		else
			analyzer = new PalStandardAnalyzer();
	}

	public static QueryComplete search(String indexDir, String query, int start, int count,
			int fragments, int fragmentSize, int numBytesForHighlight, String tagStart,
			String tagEnd, int options) throws Exception {
		// Passes a null sort field name to the full overload.
		return search(indexDir, query, start, count, fragments,  fragmentSize,  numBytesForHighlight,  tagStart,
				 tagEnd,  options, null);
	}

	/**
	 * The searcher comes from ProductImpl.findSearcher and is released in a finally block even if
	 * the search or offset building throws. Only after that release is it optionally closed.
	 */
	public static QueryComplete search(String indexDir, String query, int start,
			int count, int fragments, int fragmentSize, int numBytesForHighlight,
			String tagStart, String tagEnd, int options,String sortFieldName) throws Exception {
		boolean closeSearch = false;
		// Zero or negative options skip every bit check. Escaping runs before quoting, so the
		// quote marks that quote() adds are never backslashed.
		if (options > 0) {
			if (Util.check4biton(options, Product.ADD_ESCAPE))
				query = escape(query);
			if (Util.check4biton(options, Product.ADD_QUOTES))
				query = quote(query);
			if (Util.check4biton(options, Product.CLOSE_SEARCH))
				closeSearch = true;
		}
		String exeSuffix = "";
		QueryParser parser;
		// Queries starting with "x:" are parsed with the exe analyzer and lose the two-character
		// prefix. For example, "x:foo" under analyzer "v1" becomes "foo +ftype:x".
		if (!query.startsWith("x:")) {
			parser = new QueryParser(Cfg.LUCENE_VERSION, "contents", analyzer);
		} else {
			parser = new QueryParser(Cfg.LUCENE_VERSION, "contents", exeAnalyzer);
			// The ftype restriction is added only when the index analyzer is not "exe" and the
			// user named none of the fname, fpath or ftype fields.
			if (!"exe".equals(Cfg.ANALYZER) && query.indexOf("fname:") == -1
					&& query.indexOf("fpath:") == -1 && query.indexOf("ftype:") == -1) {
				exeSuffix = EXE_EXT;
			}
			query = query.substring(2) + exeSuffix;
		}
		parser.setDefaultOperator(QueryParser.AND_OPERATOR);
		// Allows terms such as "*log" to parse instead of failing on a leading wildcard.
		parser.setAllowLeadingWildcard(true);
		Query q;
		try {
			q = parser.parse(query);
		} catch (ParseException ex) {
			throw ex;
		}
		// toString("fname") prefixes every field except fname, so no "contents:" text means the
		// user's terms were analyzed away and only the ftype clause is left. In that case an empty
		// result is returned without opening the index.
		if (exeSuffix.length() != 0
				&& q.toString("fname").indexOf("contents:") == -1) {
			QueryComplete qc = new QueryComplete();
			qc.setProductDocuments(new ProductDocument[0]);
			qc.setStart(start);
			// Records the query with the ftype suffix appended; total hits stay unset.
			qc.setQuery(query);
			return qc;
		}
		IndexSearcher searcher = ProductImpl.findSearcher(indexDir);
		QueryComplete qc;
		try {
			SearchResult sr = SearchBean.searchMain(Index.PRODUCT_INDEX_TYPE, searcher, analyzer, q, start, count,
					fragments, fragmentSize, numBytesForHighlight, tagStart, tagEnd,sortFieldName);
			// srToQc reads term vectors through this searcher's reader, so it must run before the
			// searcher is released.
			qc = srToQc(sr, searcher, options, q);
		} finally {
			ProductImpl.releaseSearcher(indexDir);
		}
		if (closeSearch)
			closeSearcher(indexDir);
		return qc;
	}

	/**
	 * Returns one row per term of phrase phraseNum, each row being that term's positions in the
	 * document. Terms with a negative phraseNum are skipped without ending the run. Collection
	 * stops at the first term of another phrase once some were found, so a phrase's terms are
	 * expected to be adjacent, as getHitTerms adds them. For example, phraseNums [-1,0,0,1] with
	 * phraseNum 0 yields the rows of entries 1 and 2.
	 */
	private static int[][] positionsForPhrase(Match[] matches, int phraseNum) {
		ArrayList<Match> phraseMatches = new ArrayList<Match>();
		int maxLen = 0;
		for (Match match : matches) {
			if (match.phraseNum < 0)
				continue;
			if (match.phraseNum == phraseNum)
				phraseMatches.add(match);
			else if (!phraseMatches.isEmpty())
				break;
		}
		Match[] matches2 = phraseMatches.toArray(new Match[phraseMatches.size()]);
		int[][] termPos = new int[matches2.length][];
		int i = 0;
		for (Match match : matches2) {
			termPos[i++] = match.positions;
		}
		return termPos;
	}

	/**
	 * Maps a stored file type code to a charset name. "s" codes cover fixed encodings, and "s4"
	 * carries the name after its first two characters, so "s4Cp1252" gives "Cp1252". Type x uses
	 * the configured exe encoding. Unknown codes are logged and fall back to UTF-8.
	 */
	public static String typeToEncoding(String ftype, String path) {
		String encoding;
		if (ftype.startsWith("s")) {
			if ("s0".equals(ftype))
				encoding = "UTF-8";
			else if ("s1".equals(ftype))
				encoding = "ISO-8859-1";
			else if ("s2".equals(ftype))
				encoding = "UTF-16LE";
			else if ("s3".equals(ftype))
				encoding = "UTF-16BE";
			else if (ftype.startsWith("s4"))
				encoding = ftype.substring(2);
			else {
				encoding = "UTF-8";
				log.error(path + ", has unexpected source type " + ftype);
			}
		} else if ("x".equals(ftype))
			encoding = Cfg.ANALYZER_EXE_ENCODING;
		else if ("b".equals(ftype))
			encoding = "UTF-8";
		else if ("f".equals(ftype))
			encoding = "UTF-8";
		else if ("e".equals(ftype))
			encoding = "UTF-8";
		else {
			encoding = "UTF-8";
			log.error(path + ", has unexpected type " + ftype);
		}
		return encoding;
	}

	/**
	 * Builds one ProductDocument per returned hit, copying the stored fields and fragments from
	 * sr. Each document then gets a Match array: one entry per query term found in it, holding
	 * that term's positions and its (start, end) character offsets.
	 */
	private static QueryComplete srToQc(SearchResult sr, IndexSearcher searcher,
			int options, Query query) throws Exception {
		IndexReader reader = searcher.getIndexReader();
		QueryComplete qc = new QueryComplete();
		qc.setTotalHits(sr.getTotalHits());
		qc.setStart(sr.getStart());
		qc.setHits(sr.getHits());
		qc.setQuery(sr.getQuery());
		// Sized by the hits actually returned in this page, not by the total hit count.
		ProductDocument[] productDocs = new ProductDocument[sr.getHits()];
		qc.setProductDocuments(productDocs);
		// Reassigned for each document before use, so phrase slops never carry over from one
		// document to the next.
		ArrayList<Integer> phraseNumToSlop = new ArrayList<Integer>();
		for (int i = 0; i < productDocs.length; i++) {
			productDocs[i] = new ProductDocument();
			productDocs[i].setFragments(sr.getFragments(i));
			productDocs[i].setDocNumber(sr.getDocNumber(i));
			productDocs[i].setDocLength(sr.getContentsLength(i));
			productDocs[i].setFileName(sr.get(i, "fname"));
			productDocs[i].setFilePath(sr.get(i, "fpath"));
			productDocs[i].setFileType(sr.get(i, "ftype"));
			productDocs[i].setEncoding(typeToEncoding(sr.get(i, "ftype"), sr.get(i, "fpath")));
			productDocs[i].setNodes(sr.getIntArray(i, "nodes"));
			if (Cfg.myDebug)
				System.out.println("=============== " + productDocs[i].getFileName()
						+ " ==================");
			// Offsets are skipped when the NO_OFFSETS option is set. They are also skipped for "b"
			// documents unless Cfg.STORE is on; both cases fall to the empty-matches branch below.
			if (!Util.check4biton(options, Product.NO_OFFSETS)
					&& (Cfg.STORE || !"b".equals(sr.get(i, "ftype")))) {
				TermPositionVector tpvector = null;
				// The cast below expects the contents field to have been indexed with positions
				// and offsets. A missing vector gives the document an empty match list.
				TermFreqVector tfvector = reader.getTermFreqVector(sr.docNumber[i],
						"contents");
				if (tfvector != null) {
					tpvector = (TermPositionVector) tfvector;
				}
				if (tfvector == null || tpvector == null) {
					Match[] matches = new Match[0];
					productDocs[i].setMatches(matches);
					// Missing vectors are not logged for "e" and "f" types.
					if (!"e".equals(productDocs[i].getFileType())
							&& !"f".equals(productDocs[i].getFileType()))
						log.info("No vector for " + productDocs[i].getFilePath() + " ("
								+ productDocs[i].getDocNumber() + ")");
					continue;
				}
				List<ProdTerm> hitTerms = new ArrayList<ProdTerm>();
				// Starting at -1 makes the first phrase in the query number 0, so phrase numbers
				// line up with indexes into phraseNumToSlop.
				getHitTerms(query, searcher, sr.docNumber[i], hitTerms, -1);
				if (Cfg.myDebug) {
					for (ProdTerm prodTerm : hitTerms)
						System.out.println(prodTerm);
				}
				Match[] matches = new Match[hitTerms.size()];
				phraseNumToSlop = new ArrayList<Integer>();
				int phraseNum = -1;
				// Compute info for all hitTerm's in the document
				for (int nextTerm = 0; nextTerm < hitTerms.size(); nextTerm++) {
					Term term = hitTerms.get(nextTerm).term;
					matches[nextTerm] = new Match(term.text());
					// Positions and offsets are fetched by the term's index within this document's
					// vector, and both arrays are indexed by occurrence.
					int termidx = tfvector.indexOf(term.text());
					int[] termposx = tpvector.getTermPositions(termidx);
					TermVectorOffsetInfo[] tvoffsetinfo = tpvector.getOffsets(termidx);
					if (termposx != null) {
						matches[nextTerm].positions = termposx;
						matches[nextTerm].phraseNum = hitTerms.get(nextTerm).phraseNum;
						// Record the slop of each new phrase
						if (matches[nextTerm].phraseNum != -1 && matches[nextTerm].phraseNum != phraseNum) {
							phraseNum = matches[nextTerm].phraseNum;
							phraseNumToSlop.add(new Integer(hitTerms.get(nextTerm).slop));
						}
						if (Cfg.myDebug) {
							for (int j = 0; j < termposx.length; j++) {
								System.out.println(productDocs[i].getFileName() + ", "
										+ term.text() + ", " + "phrase "
										+ matches[nextTerm].phraseNum + ": " + "termpos is "
										+ termposx[j]);
							}
						}
					}
					// Each occurrence's offsets become one Pair, in the same order as the
					// positions array. Entry k of offsets therefore matches entry k of positions.
					Pair[] pairs = new Pair[tvoffsetinfo.length];
					for (int j = 0; j < tvoffsetinfo.length; j++) {
						pairs[j] = new Pair(tvoffsetinfo[j].getStartOffset(),
								tvoffsetinfo[j].getEndOffset());
					}
					matches[nextTerm].offsets = pairs;
				}
				if (Cfg.myDebug) {
					System.out.println("Matches in document for terms in query are:");
					for (Match match : matches)
						System.out.println(match);
				}
				/*
				 * We have a list of Match elements, one for each hit term of
				 * the query. Each Match element has the term positions recorded
				 * and a list of character offset pairs (start, end). We have a
				 * mapping of phraseNum to the slop factor that was given for
				 * that phrase.
				 */
				Integer[] phraseNumToSlop2 = phraseNumToSlop
						.toArray(new Integer[phraseNumToSlop.size()]);
				/*
				 * For each phrase in the query, build the groups of term
				 * positions of the phrase terms that match within the slop.
				 */
				ArrayList<Pair[][]> phraseTermGroups = new ArrayList<Pair[][]>();
				// Each phrase gets a matrix from QUtil built from its terms' position rows and its
				// slop. The list stays in phrase order so that list index equals phrase number.
				for (int p = 0; p < phraseNumToSlop2.length; p++) {
					int[][] termPos = positionsForPhrase(matches, p);
					if (Cfg.myDebug) {
						StringBuilder sb = new StringBuilder();
						for (int ii = 0; ii < termPos.length; ii++) {
							sb.append("\r\n");
							for (int jj = 0; jj < termPos[ii].length; jj++) {
								sb.append(termPos[ii][jj] + ", ");
							}
						}
						System.out.println("termPos matrix for phrase " + p + ":");
						System.out.println(sb.toString());
					}
					Pair[][] phrasePairs;
					try {
						phrasePairs = QUtil.getTermGroupsForPhrase(termPos, phraseNumToSlop2[p]);
					} catch (Exception ex) {
						if (Cfg.myDebug)
							System.out.println("getTermGroupsForPhrase exception for phrase " + p
									+ ", " + ex);
						phrasePairs = new Pair[0][0];
					}
					phraseTermGroups.add(phrasePairs);
					if (Cfg.myDebug) {
						System.out.println("phrasePairs matrix for phrase " + p + ":");
						QUtil.show2(phrasePairs);
					}
				}
				/*
				 * Each element in phraseTermGroups is the matrix of termPos
				 * pairs of matching terms sequences for a phrase. Now we need
				 * to go through the list of Match elements to determine each
				 * term's offset pair. Go through the first element in the
				 * matrix and build a Pair set to replace the set of offsets
				 * found by finding and matching the first query term that
				 * represents the row in the matrix.
				 */
				if (phraseTermGroups.size() != 0) {
					for (int nextMatrix = 0; nextMatrix < phraseTermGroups.size(); nextMatrix++) {
						Pair[][] phrasePairs = phraseTermGroups.get(nextMatrix);
						if (Cfg.myDebug)
							System.out.println("\r\nphrase " + nextMatrix + ":");
						// No term group fits within the slop, so none of this phrase's terms keep
						// offsets and nothing of it is highlighted.
						if (phrasePairs.length == 0) {
							/*
							 * No match in doc. Erase this phraseNum matches
							 * offsets.
							 */
							for (Match match : matches) {
								if (match.phraseNum == nextMatrix) {
									match.offsets = new Pair[0];
								}
							}
						} else {
							// Find the first match for the nextMatrix
							int m = QUtil.getFirstMatchForPhrase(matches, nextMatrix);
							// Column j of the matrix stands for the j-th term of the phrase, while
							// m steps through that phrase's Match entries in the same order. The
							// loop ends at the last column or when no further match exists.
							int j = 0;
							for (; j < phrasePairs[0].length && m != -1; m = QUtil
									.getNextMatchForPhrase(matches, nextMatrix, m), j++) {
								ArrayList<Pair> pairs = new ArrayList<Pair>();
								// Each row is one matched group. The end field of its pair in
								// column j is used as an index into this term's offsets, so the
								// term keeps exactly one offset per group. For example, a two-row
								// matrix leaves each phrase term with two offsets.
								for (int ii = 0; ii < phrasePairs.length; ii++) {
									if (Cfg.myDebug) {
										System.out.println("phrasePairs[" + ii + "][" + j
												+ "] is " + phrasePairs[ii][j]);
									}
									pairs.add(matches[m].offsets[phrasePairs[ii][j].end]);
								}
								matches[m].offsets = pairs.toArray(new Pair[pairs
										.size()]);
							}
						}
					}
					if (Cfg.myDebug) {
						System.out.println("Fixed matches for phrase queries:");
						for (Match match : matches)
							System.out.println(match);
					}
				}
				productDocs[i].setMatches(matches);
			} else {
				// Documents whose offsets were not computed still get a non-null, empty match
				// list.
				Match[] matches = new Match[0];
				productDocs[i].setMatches(matches);
			}
		}
		return qc;
	}

	/**
	 * The multi-directory searcher is not reference counted, so it is not released here; option
	 * bit 4 closes it after the search.
	 */
	public static QueryComplete search(String[] indexDir, String query, int start,
			int count, int fragments, int fragmentSize, int numBytesForHighlight,
			String tagStart, String tagEnd, int options) throws Exception {
		boolean closeSearch = false;
		if (options > 0) {
			if (Util.check4biton(options, Product.ADD_ESCAPE))
				query = escape(query);
			if (Util.check4biton(options, Product.ADD_QUOTES))
				query = quote(query);
			if (Util.check4biton(options, Product.CLOSE_SEARCH))
				closeSearch = true;
		}
		QueryParser parser = new QueryParser(Cfg.LUCENE_VERSION, "contents", analyzer);
		parser.setDefaultOperator(QueryParser.AND_OPERATOR);
		parser.setAllowLeadingWildcard(true);
		Query q;
		try {
			q = parser.parse(query);
		} catch (ParseException ex) {
			throw ex;
		}
		IndexSearcher searcher = ProductImpl.findSearcher(indexDir);
		try {
			SearchResult sr = SearchBean.searchMain(Index.PRODUCT_INDEX_TYPE, searcher, analyzer, q, start, count,
					fragments, fragmentSize, numBytesForHighlight, tagStart, tagEnd);
			QueryComplete qc = srToQc(sr, searcher, options, q);
			if (closeSearch)
				closeSearcher(indexDir);
			return qc;
		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * Passes the raw query to SearchBean.searchRegex without option handling or query parsing. The
	 * searcher is released in a finally block.
	 */
	public static SearchResult searchRegex(String indexDir, String query, int start,
			int count, int fragments, int fragmentSize, int numBytesForHighlight,
			String tagStart, String tagEnd) throws Exception {
		IndexSearcher searcher = ProductImpl.findSearcher(indexDir);
		SearchResult sr;
		try {
			sr = SearchBean.searchRegex(Index.PRODUCT_INDEX_TYPE, searcher, analyzer, query, start, count, fragments,
					fragmentSize, numBytesForHighlight, tagStart, tagEnd);
		} finally {
			ProductImpl.releaseSearcher(indexDir);
		}
		return sr;
	}

	/**
	 * Concatenates the stored contents values of the document. If none are stored, it reads the
	 * file at the first fpath value from disk in the encoding derived from its ftype. retEncoding
	 * is an optional out-parameter: its first slot receives the encoding when the array is
	 * non-null and non-empty.
	 */
	public static String getContents(String[] indexDirs, int docNumber,
			String[] retEncoding) throws Exception {
		String text = "";
		IndexSearcher searcher;
		searcher = ProductImpl.findSearcher(indexDirs);
		try {
			String[] contents = searcher.doc(docNumber).getValues("contents");
			String[] metaPaths = searcher.doc(docNumber).getValues("fpath");
			String encoding = typeToEncoding(searcher.doc(docNumber).getValues(
					"ftype")[0], metaPaths[0]);
			if (contents.length == 0) {
				text = ZSearcher.getTextFile(new File(metaPaths[0]), encoding);
				if (retEncoding != null && retEncoding.length >= 1)
					retEncoding[0] = encoding;
			} else {
				for (String s : contents)
					text += s;
				if (retEncoding != null && retEncoding.length >= 1)
					retEncoding[0] = encoding;
			}
			return text;
		} catch (Throwable e) {
			throw e;
		}
	}
	
	public static String getContents(String indexDir, int docNumber) throws Exception{
		// Delegates with no encoding out-parameter.
		return getContents(indexDir,docNumber,null);
	}
	
	
	/**
	 * A directory string holding runs of spaces is split into several directories and served by a
	 * multi-directory searcher, which is not released afterwards. A single directory uses the
	 * counted searcher and is released in the finally block. For example, "a  b" becomes ["a",
	 * "b"].
	 */
	public static String getContents(String indexDir, int docNumber,
			String[] retEncoding) throws Exception {
		String text = "";
		String[] parts = indexDir.split(" +");
		boolean isMulti;
		IndexSearcher searcher;
		if (parts.length == 1) {
			isMulti = false;
			searcher = ProductImpl.findSearcher(indexDir);
		} else {
			isMulti = true;
			searcher = ProductImpl.findSearcher(parts);
		}
		try {
			String[] contents = searcher.doc(docNumber).getValues("contents");
			String[] metaPaths = searcher.doc(docNumber).getValues("fpath");
			String encoding = typeToEncoding(searcher.doc(docNumber).getValues(
					"ftype")[0], metaPaths[0]);
			if (contents.length == 0) {
				text = ZSearcher.getTextFile(new File(metaPaths[0]), encoding);
				if (retEncoding != null && retEncoding.length >= 1)
					retEncoding[0] = encoding;
			} else {
				for (String s : contents)
					text += s;
				if (retEncoding != null && retEncoding.length >= 1)
					retEncoding[0] = encoding;
			}
		} finally {
			if (!isMulti)
				ProductImpl.releaseSearcher(indexDir);
		}
		return text;
	}
	
	public static String getContents(String filePath) throws Exception{
		// Reads the file directly from disk without consulting any index.
		return ZSearcher.getTextFile(new File(filePath));
	}

	/**
	 * Synchronized on the class, as are both closeSearcher methods, so a bulk close cannot
	 * interleave with a single close through this class. Both map sizes are logged before and
	 * after.
	 */
	public static synchronized void closeSearchers() throws Exception {
		log.info(ProductImpl.getSearcherMap().size() + ", "
				+ ProductImpl.getManagerMap().size());
		// Each manager is closed, and its cached searcher is dropped under the same key; the
		// multi-index searchers left are closed too. Both maps end up empty.
		for (Map.Entry<String, SearcherManager> manager : ProductImpl.getManagerMap()
				.entrySet()) {
			manager.getValue().close();
			ProductImpl.getSearcherMap().remove(manager.getKey());
		}
		ProductImpl.getManagerMap().clear();
		// Keys are copied to an array first so that entries can change while the loop closes them.
		// Each remaining key is split on "|" into the directory list of a multi-directory
		// searcher.
		for (String key : ProductImpl.getSearcherMap().keySet().toArray(new String[0])) {
			ProductImpl.closeSearcher(key.split("\\|"));
		}
		log.info(ProductImpl.getSearcherMap().size() + ", "
				+ ProductImpl.getManagerMap().size());
	}

	public static synchronized void closeSearcher(String indexDir) throws Exception {
		ProductImpl.closeSearcher(indexDir);
	}

	public static synchronized void closeSearcher(String[] indexDirs)
			throws Exception {
		ProductImpl.closeSearcher(indexDirs);
	}

	/**
	 * Walks the query tree recursively and appends a ProdTerm for each contents-field term of
	 * interest. The phrase counter is passed in and returned, so it threads through Boolean
	 * clauses and successive phrases get successive numbers. Query types not handled here add
	 * nothing.
	 */
	static int getHitTerms(Query query, IndexSearcher searcher, int docId,
			List<ProdTerm> hitTerms, int phraseNum) throws Exception {
		if (query instanceof TermQuery) {
			if (((TermQuery) query).getTerm().field().equals("contents")) {
				IndexReader reader = searcher.getIndexReader();
				TermFreqVector tfvector = reader.getTermFreqVector(docId, "contents");
				if (tfvector != null) {
					TermPositionVector tpvector = (TermPositionVector) tfvector;
					if (tpvector != null) {
						int termidx = tfvector.indexOf(((TermQuery) query).getTerm()
								.text());
						int[] termposx = tpvector.getTermPositions(termidx);
						// A plain term counts only if it actually occurs in this document.
						if (termposx.length != 0) {
							if (Cfg.myDebug)
								System.out.println("getHitTerms TermQuery, "
										+ ((TermQuery) query).getTerm());
							hitTerms.add(new ProdTerm(((TermQuery) query).getTerm()));
						}
					}
				}
			}
			return phraseNum;
		} else if (query instanceof BooleanQuery) {
			if (Cfg.myDebug)
				System.out.println("getHitTerms BooleanQuery");
			BooleanClause[] clauses = ((BooleanQuery) query).getClauses();
			if (clauses == null)
				return phraseNum;
			for (BooleanClause bc : clauses) {
				phraseNum = getHitTerms(bc.getQuery(), searcher, docId, hitTerms,
						phraseNum);
			}
			return phraseNum;
		} else if (query instanceof MultiTermQuery) {
			if (Cfg.myDebug) {
				Term t;
				if (query instanceof WildcardQuery)
					t = ((WildcardQuery) query).getTerm();
				else if (query instanceof FuzzyQuery)
					t = ((FuzzyQuery) query).getTerm();
				else if (query instanceof PrefixQuery)
					t = ((PrefixQuery) query).getPrefix();
				else
					t = null;
				System.out.println("getHitTerms MultiTermQuery, "
						+ t);
			}
			// Non-fuzzy multi-term queries are switched to a scoring Boolean rewrite, so the
			// rewrite yields term clauses that the recursive call checks one by one against the
			// document. FuzzyQuery keeps its own rewrite method.
			if (!(query instanceof FuzzyQuery))
				((MultiTermQuery) query)
						.setRewriteMethod(MultiTermQuery.SCORING_BOOLEAN_QUERY_REWRITE);
			getHitTerms(query.rewrite(searcher.getIndexReader()), searcher, docId,
					hitTerms, phraseNum);
			return phraseNum;
		} else if (query instanceof PhraseQuery) {
			// Each phrase takes the next number. All of its contents terms are added with that
			// number and the phrase slop, whether or not they occur in this document.
			phraseNum++;
			if (Cfg.myDebug)
				System.out.println("getHitTerms PhraseQuery, " + ", phraseNum is "
						+ phraseNum + ", slop is " + ((PhraseQuery) query).getSlop());
			Term[] terms = ((PhraseQuery) query).getTerms();
			for (Term t : terms) {
				if (t.field().equals("contents"))
					hitTerms.add(new ProdTerm(t, phraseNum, ((PhraseQuery) query)
							.getSlop()));
			}
			return phraseNum;
		} else {
			return phraseNum;
		}
	}

	/**
	 * Splits at zero-width points around " AND ", " OR " and " NOT ", so operators land at odd
	 * indexes and are kept as-is. The text between them is trimmed and quoted. For example, "red
	 * car AND blue" becomes "\"red car\" AND \"blue\""; lowercase "and" is not treated as an
	 * operator.
	 */
	private static String quote(String s) {
		StringBuilder sb = new StringBuilder();
		String expr = "((?<= AND | OR | NOT )|(?= AND | OR | NOT ))";
		String[] toks = s.split(expr);
		for (int i = 0; i < toks.length; i++) {
			if (i % 2 != 0) {
				sb.append(toks[i]);
			} else {
				toks[i] = "\"" + toks[i].trim() + "\"";
				sb.append(toks[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * Backslashes Lucene operator characters, except a colon directly after fpath, fname or ftype,
	 * so those field prefixes still work. Quotes, "*", "?" and "~" are left alone. For example,
	 * "fname:a-b" becomes "fname:a\-b", while "foo:bar" becomes "foo\:bar".
	 */
	private static String escape(String s) {
		StringBuilder sb = new StringBuilder();
		char lastChar = '\0';
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == ':' && i >= 5) {
				String prefix = s.substring(i - 5, i);
				if (prefix.equals("fpath") || prefix.equals("fname")
						|| prefix.equals("ftype")) {
					lastChar = c;
					sb.append(c);
					continue;
				}
			}
			if (c == '\\' || c == '+' || c == '-' || c == '!' || c == '(' || c == ')'
					|| c == ':' || c == '^' || c == '[' || c == ']' || c == '{'
					|| c == '}' || c == '|' || c == '&') {
				sb.append('\\');
			}
			sb.append(c);
			lastChar = c;
		}
		return sb.toString();
	}

	/**
	 * Works like escape but leaves "+", "-", "(" and ")" unescaped, so required, prohibited and
	 * grouping syntax still parses.
	 */
	private static String escapeSome(String s) {
		StringBuilder sb = new StringBuilder();
		char lastChar = '\0';
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == ':' && i >= 5) {
				String prefix = s.substring(i - 5, i);
				if (prefix.equals("fpath") || prefix.equals("fname")
						|| prefix.equals("ftype")) {
					lastChar = c;
					sb.append(c);
					continue;
				}
			}
			if (c == '\\' || c == '!' || c == ':'
					|| c == '^' || c == '[' || c == ']' || c == '{' || c == '}'
					|| c == '|' || c == '&') {
				sb.append('\\');
			}
			sb.append(c);
			lastChar = c;
		}
		return sb.toString();
	}

	/**
	 * Returns SearchBean's raw result without building per-term match offsets. Unlike search, it
	 * has no "x:" handling and does not allow leading wildcards.
	 */
	public static SearchResult searchOld(String indexDir, String query, int start,
			int count, int fragments, int fragmentSize, int numBytesForHighlight,
			String tagStart, String tagEnd, int options) throws Exception {
		boolean closeSearch = false;
		if (options > 0) {
			if (Util.check4biton(options, Product.ADD_ESCAPE))
				query = escape(query);
			if (Util.check4biton(options, Product.ADD_QUOTES))
				query = quote(query);
			if (Util.check4biton(options, Product.CLOSE_SEARCH))
				closeSearch = true;
		}
		QueryParser parser = new QueryParser(Cfg.LUCENE_VERSION, "contents", analyzer);
		parser.setDefaultOperator(QueryParser.AND_OPERATOR);
		Query q;
		try {
			q = parser.parse(query);
		} catch (ParseException ex) {
			throw ex;
		}
		IndexSearcher searcher = ProductImpl.findSearcher(indexDir);
		SearchResult sr;
		try {
			sr = SearchBean.searchMain(Index.PRODUCT_INDEX_TYPE, searcher, analyzer, q, start, count, fragments,
					fragmentSize, numBytesForHighlight, tagStart, tagEnd);
		} finally {
			ProductImpl.releaseSearcher(indexDir);
		}
		if (closeSearch)
			closeSearcher(indexDir);
		return sr;
	}

}
