/*
 * Splits text into tokens made of runs of letters, digits, '@', '-', '.' and '_', so addresses,
 * dotted file names and identifiers stay whole. Every other character ends the current token and
 * is dropped.
 */
package com.solridex.search.analyze;

import java.io.Reader;

import org.apache.lucene.analysis.CharTokenizer;
import org.apache.lucene.util.AttributeSource;
import org.apache.lucene.util.Version;

public class ExeTokenizer extends CharTokenizer
{
    public ExeTokenizer(Version matchVersion, Reader input) {
        super(matchVersion, input);
    }

    public ExeTokenizer(Version matchVersion, AttributeSource source, Reader input) {
        super(matchVersion, source, input);
    }

    public ExeTokenizer(Version matchVersion, AttributeFactory factory, Reader input) {
        super(matchVersion, factory, input);
    }

    protected boolean isTokenChar(int c)
    {
        if (Character.isLetterOrDigit(c) || c == '@' || c == '-' || c == '.' || c == '_')
            return true;
        else
            return false;
    }
}
