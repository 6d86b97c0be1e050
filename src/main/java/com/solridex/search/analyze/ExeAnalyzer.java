/*
 * Builds the Lucene token chain for each field by name. "contents" is split by ExeTokenizer,
 * trimmed and screened by ExeFilter, then lowercased. "fpath" and "fname" are kept as one whole
 * token and lowercased so wildcards match without regard to case. "ftype" is kept whole with its
 * case intact. Any other field is logged and read as a single run in which every character counts
 * as a token character.
 */
package com.solridex.search.analyze;

import com.solridex.search.index.Cfg;

import java.io.Reader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharTokenizer;
import org.apache.lucene.analysis.KeywordTokenizer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;

public class ExeAnalyzer extends Analyzer
{
    private static final Log log = LogFactory.getLog(ExeAnalyzer.class);

    /*
     * (non-Javadoc)
     * @see org.apache.lucene.analysis.Analyzer#tokenStream(java.lang.String,
     * java.io.Reader)
     */
    public TokenStream tokenStream(String field, Reader reader)
    {
        //
        // Main searchable content
        //
        if ("contents".equals(field)) {
            // ExeTokenizer must feed ExeFilter directly, because ExeFilter's constructor casts its
            // input to ExeTokenizer; putting another filter between them would throw a
            // ClassCastException.
            TokenStream tokenizer = new ExeTokenizer(Cfg.LUCENE_VERSION, reader);

            // Passing false means a rejected token leaves no position gap, so the tokens on either
            // side of it count as adjacent for phrase matching.
            ExeFilter exeFilter = new ExeFilter(false, tokenizer);
            LowerCaseFilter lowerFilter = new LowerCaseFilter(Cfg.LUCENE_VERSION, exeFilter);
            return lowerFilter;
        }
        //
        // To support wildcard searches on fpath and fname
        //
        if ("fpath".equals(field) || "fname".equals(field)) {
            TokenStream tokenizer = new KeywordTokenizer(reader);
            TokenStream result = new LowerCaseFilter(Cfg.LUCENE_VERSION, tokenizer);
            return result;
        }
        //
        // To support wildcard searches on ftype
        //
        if ("ftype".equals(field)) {
            TokenStream tokenizer = new KeywordTokenizer(reader);
            return tokenizer;
        }

        // Any other field: every character is part of a token
        log.info("Warning: ExeAnalyzer called for " + field);
        return new CharTokenizer(reader) {
            protected boolean isTokenChar(int c)
            {
                return true;
            }
        };
    }
}
