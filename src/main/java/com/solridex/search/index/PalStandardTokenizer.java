package com.solridex.search.index;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

/**
 * Standard-grammar tokenizer; tokens longer than the maximum token length are skipped. Lucene's
 * StandardTokenizer is final, so this one hands every call to one it holds, sharing its
 * attributes.
 */
public class PalStandardTokenizer extends Tokenizer
{
	private final StandardTokenizer std;

	public PalStandardTokenizer(Version matchVersion, Reader input)
	{
		this(new StandardTokenizer(matchVersion, input), input);
	}

	/**
	 * Private, so the held StandardTokenizer is always the one passed to super, whose attributes
	 * this tokenizer shares.
	 */
	private PalStandardTokenizer(StandardTokenizer std, Reader input)
	{
		super(std, input);
		this.std = std;
	}

	public void setMaxTokenLength(int length)
	{
		std.setMaxTokenLength(length);
	}

	@Override
	public boolean incrementToken() throws IOException
	{
		return std.incrementToken();
	}

	@Override
	public void end() throws IOException
	{
		std.end();
	}

	@Override
	public void reset(Reader reader) throws IOException
	{
		// Both need the new reader: super for this tokenizer's input, and std because std is what
		// reads the text.
		super.reset(reader);
		std.reset(reader);
	}

	@Override
	public void reset() throws IOException
	{
		// Only std is reset, since this tokenizer reads nothing itself.
		std.reset();
	}

	@Override
	public void close() throws IOException
	{
		std.close();
	}
}
