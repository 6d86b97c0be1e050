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
import org.apache.lucene.analysis.standard.StandardFilter;

/**
 * An Analyzer built based on StandardAnalyzer without NGram or Stop Words.
 */
public final class PalStandardAnalyzerV2 extends Analyzer
{
    private static final Log log = LogFactory.getLog(PalStandardAnalyzerV2.class);

    /**
     * Same field rules as ExeAnalyzer, except "contents" uses the standard-style tokenizer with no
     * n-grams or stop words.
     */
    @Override
    public TokenStream tokenStream(String fieldName, Reader reader)
    {
        //
        // Main searchable content
        //
        if ("contents".equals(fieldName)) {
            PalStandardTokenizerV2 src = new PalStandardTokenizerV2(Cfg.LUCENE_VERSION, reader);
            // Sets the longest token the tokenizer will produce to 128 characters.
            src.setMaxTokenLength(128);
            // StandardFilter runs before lowercasing, on the tokenizer's output.
            TokenStream tok = new StandardFilter(Cfg.LUCENE_VERSION, src);
            tok = new LowerCaseFilter(Cfg.LUCENE_VERSION, tok);
            return tok;
        }
        //
        // To support wildcard searches on fpath and fname
        //
        if ("fpath".equals(fieldName) || "fname".equals(fieldName)) {
            // The whole path or name becomes one lowercased token, so wildcard patterns match the
            // full value.
            TokenStream tokenizer = new KeywordTokenizer(reader);
            TokenStream result = new LowerCaseFilter(Cfg.LUCENE_VERSION, tokenizer);
            return result;
        }
        //
        // To support wildcard searches on ftype
        //
        if ("ftype".equals(fieldName)) {
            // The type code stays one token, with its case unchanged.
            TokenStream tokenizer = new KeywordTokenizer(reader);
            return tokenizer;
        }

        // Any other field: every character is part of a token
        log.info("Warning: PalStandardAnalyzerV2 called for " + fieldName);
        // Any other field becomes one token holding the whole input.
        return new CharTokenizer(reader) {
            protected boolean isTokenChar(int c)
            {
                return true;
            }
        };
    }
}
