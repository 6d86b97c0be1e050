/*
 * Picks a token pipeline by field name. The contents field is split into words by a custom
 * tokenizer, then passed through StandardFilter and lowercased. fpath and fname each stay one
 * whole token and are lowercased, while ftype stays one whole token with its case kept. Any other
 * field is logged and read without splitting.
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

public final class PalStandardAnalyzer extends Analyzer
{
    private static final Log log = LogFactory.getLog(PalStandardAnalyzer.class);

	@Override
    public TokenStream tokenStream(String field, Reader reader)
    {
		if ("contents".equals(field))
    	{
			PalStandardTokenizer tokenizer = new PalStandardTokenizer(Cfg.LUCENE_VERSION, reader);
			// The length cap is set on the tokenizer before the filters wrap it.
			tokenizer.setMaxTokenLength(Cfg.MAX_TOKEN_LENGTH);
		    StandardFilter stdFilter = new StandardFilter(Cfg.LUCENE_VERSION, tokenizer);
		    LowerCaseFilter lowerFilter = new LowerCaseFilter(Cfg.LUCENE_VERSION, stdFilter);
		    return lowerFilter;
    	}
    	else if ("fpath".equals(field) || "fname".equals(field))
    	{
    		// Lowercasing the single token lets a path match regardless of case, e.g.
    		// Src/Main.java is indexed as src/main.java.
    		KeywordTokenizer keywordTokenizer = new KeywordTokenizer(reader);
    		LowerCaseFilter lowerFilter = new LowerCaseFilter(Cfg.LUCENE_VERSION, keywordTokenizer);
            return lowerFilter;
    	}
    	else if ("ftype".equals(field))
    	{
    		KeywordTokenizer keywordTokenizer = new KeywordTokenizer(reader);
            return keywordTokenizer;
    	}
    	
		log.info("Warning: PalStandardAnalyzer called for " + field);
		// No character ends a token, so spaces and punctuation stay inside the token.
		return new CharTokenizer(reader)
		{
			@Override
            protected boolean isTokenChar(int c)
			{
		    	return true;
		    }
        };
	}
}
