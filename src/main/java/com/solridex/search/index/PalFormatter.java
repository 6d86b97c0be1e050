package com.solridex.search.index;

import org.apache.lucene.search.highlight.SimpleHTMLFormatter;

/**
 * Highlight formatter that surrounds each scored term with the caller's tags.
 */
public class PalFormatter extends SimpleHTMLFormatter
{
	/**
	 * The tags are inserted as given. The tests pass "[" and "]" as well as HTML tags.
	 */
	public PalFormatter(String tagStart, String tagEnd)
	{
		super(tagStart, tagEnd);
	}
}
