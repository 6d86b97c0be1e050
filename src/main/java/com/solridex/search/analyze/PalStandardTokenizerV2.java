package com.solridex.search.analyze;

import com.solridex.search.index.PalStandardTokenizer;

import java.io.Reader;

import org.apache.lucene.util.Version;

/**
 * The standard-grammar tokenizer of PalStandardAnalyzerV2; it tokenizes as PalStandardTokenizer.
 */
public class PalStandardTokenizerV2 extends PalStandardTokenizer
{
    /**
     * No override follows, so every call reaches PalStandardTokenizer's delegation to
     * StandardTokenizer.
     */
    public PalStandardTokenizerV2(Version matchVersion, Reader input)
    {
        super(matchVersion, input);
    }
}
