/*
 * Feeds fixed strings through ExeAnalyzer, ProductAnalyzer and Lucene's StandardAnalyzer, one
 * field at a time. It compares each token and its character offsets, written as term@start-end
 * inside a list string.
 */
package com.solridex.search.index;

import static org.junit.Assert.assertEquals;

import com.solridex.search.analyze.ExeAnalyzer;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.junit.Test;

/** The tokens of the product-mode analyzers for the fields that documents carry. */
public class AnalyzerTokensTest
{
    /**
     * Follows the TokenStream order Lucene expects: add attributes, reset, call incrementToken
     * until it returns false, then end and close.
     */
    static String tokens(Analyzer analyzer, String field, String text) throws Exception
    {
        TokenStream ts = analyzer.tokenStream(field, new StringReader(text));
        CharTermAttribute term = ts.addAttribute(CharTermAttribute.class);
        OffsetAttribute offset = ts.addAttribute(OffsetAttribute.class);
        List<String> list = new ArrayList<String>();
        ts.reset();
        while (ts.incrementToken())
            list.add(term.toString() + "@" + offset.startOffset() + "-" + offset.endOffset());
        ts.end();
        ts.close();
        return list.toString();
    }

    @Test
    public void exeTrimsPunctuationAndDropsShortTokens() throws Exception
    {
        Analyzer exe = new ExeAnalyzer();
        assertEquals("[ab1c@2-6, lives@9-14, mail@me.com@24-35]", tokens(exe, "contents", ".-Ab1c. 9lives ab a@b.c mail@me.com"));
        // For fpath the whole value, spaces included, becomes one lower-cased token; ftype keeps
        // its case.
        assertEquals("[my dir/file.txt@0-15]", tokens(exe, "fpath", "My Dir/File.TXT"));
        assertEquals("[S0@0-2]", tokens(exe, "ftype", "S0"));
    }

    @Test
    public void productAndStandardFields() throws Exception
    {
        Analyzer product = new ProductAnalyzer();
        // ProductAnalyzer keeps the stop word 'the' and the whole address, splitting only at the
        // hyphen.
        assertEquals("[the@0-3, quick@4-9, brown@10-15, fox@example.com@16-31]",
                tokens(product, "contents", "The Quick-Brown fox@example.com"));
        assertEquals("[my file.txt@0-11]", tokens(product, "fname", "My File.TXT"));
        assertEquals("[S0@0-2]", tokens(product, "ftype", "S0"));

        Analyzer standard = new StandardAnalyzer(Cfg.LUCENE_VERSION);
        // StandardAnalyzer drops 'the' and splits the address at the @, unlike ProductAnalyzer
        // above.
        assertEquals("[quick@4-9, brown@10-15, fox@16-19, example.com@20-31]",
                tokens(standard, "contents", "The Quick-Brown fox@example.com"));
        // It also splits fname at the space and lower-cases ftype, where ProductAnalyzer keeps
        // both whole.
        assertEquals("[my@0-2, file.txt@3-11]", tokens(standard, "fname", "My File.TXT"));
        assertEquals("[s0@0-2]", tokens(standard, "ftype", "S0"));
    }
}
