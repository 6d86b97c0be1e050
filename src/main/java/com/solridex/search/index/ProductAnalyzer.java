/*
 * Picks a token pipeline by field name. contents goes through Lucene's classic tokenizer, with
 * token length capped by Cfg.MAX_TOKEN_LENGTH, then the classic filter, then lowercasing. fpath
 * and fname each become one lowercased token, and ftype one token with case kept. Any other field
 * is logged as unexpected and tokenized without splitting on any character.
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
import org.apache.lucene.analysis.standard.ClassicFilter;
import org.apache.lucene.analysis.standard.ClassicTokenizer;

public final class ProductAnalyzer extends Analyzer
{
    private static final Log log = LogFactory.getLog(ProductAnalyzer.class);

	@Override
    public TokenStream tokenStream(String field, Reader reader)
    {
		if ("contents".equals(field))
    	{
			ClassicTokenizer stdTokenizer = new ClassicTokenizer(Cfg.LUCENE_VERSION, reader);
			stdTokenizer.setMaxTokenLength(Cfg.MAX_TOKEN_LENGTH);
		    // ClassicFilter strips a trailing possessive 's and the dots of acronyms, so I.B.M.
		    // becomes IBM before lowercasing turns it into ibm.
		    ClassicFilter stdFilter = new ClassicFilter(stdTokenizer);
		    LowerCaseFilter lowerFilter = new LowerCaseFilter(Cfg.LUCENE_VERSION, stdFilter);
		    return lowerFilter;
    	}
    	else if ("fpath".equals(field) || "fname".equals(field))
    	{
    		KeywordTokenizer keywordTokenizer = new KeywordTokenizer(reader);
    		LowerCaseFilter lowerFilter = new LowerCaseFilter(Cfg.LUCENE_VERSION, keywordTokenizer);
            return lowerFilter;
    	}
    	else if ("ftype".equals(field))
    	{
    		// No lowercasing here, so a type value only matches with its exact case.
    		KeywordTokenizer keywordTokenizer = new KeywordTokenizer(reader);
            return keywordTokenizer;
    	}
    	
		log.info("Unexpected: ProductAnalyzer called for " + field);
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
