/*
 * Picks an analysis chain by field name: "contents" goes through Lucene's standard tokenizer,
 * standard filter and lower-casing; "fname", "rname" and "lorname" become one lower-cased token
 * each; any other field is logged and split by a tokenizer that accepts every character.
 */
package com.solridex.search.index;

import java.io.Reader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharTokenizer;
import org.apache.lucene.analysis.KeywordTokenizer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;

/*
 *  Analyzer that chooses the tokenizer on a per field basis.
 */
public final class PalAnalyzer extends Analyzer{
    private static final Log log = LogFactory.getLog(PalAnalyzer.class);

    /**
     * The chain depends only on the field name, and the returned stream consumes the given reader.
     */
    public TokenStream tokenStream(String field, Reader reader){
        if ("contents".equals(field)){           // standard Lucene tokenizer, token length limited to 128
            StandardTokenizer stdTokenizer = new StandardTokenizer(Cfg.LUCENE_VERSION, reader);
            stdTokenizer.setMaxTokenLength(Cfg.MAX_TOKEN_LENGTH);
            StandardFilter stdFilter = new StandardFilter(Cfg.LUCENE_VERSION, stdTokenizer);
            // Lower-casing comes last, so indexed terms are case-folded and queries must be
            // lower-cased the same way to match.
            LowerCaseFilter lowerFilter = new LowerCaseFilter(Cfg.LUCENE_VERSION, stdFilter);
            return lowerFilter;
        }else if ("fname".equals(field) || "rname".equals(field) || "lorname".equals(field)){ 
            // whole value kept as a single lower-cased token
            KeywordTokenizer keywordTokenizer = new KeywordTokenizer(reader);
            // For example, a name "Main.Java" is indexed as the single term "main.java", so only a
            // whole-name match hits.
            LowerCaseFilter lowerFilter = new LowerCaseFilter(Cfg.LUCENE_VERSION, keywordTokenizer);
            return lowerFilter;
        }else{
            log.info("PalAnalyzer called for " + field);
            // every character is a token character
            return new CharTokenizer(reader){
                // Since no character ends a token, the value stays whole and is not case-folded;
                // CharTokenizer splits it only at its maximum word length.
                protected boolean isTokenChar(int c){
                    return true;
                }
            };
        }
    }
}
