/*
 * Post-processes ExeTokenizer tokens for the "contents" field. It strips leading '.', '-', '@',
 * '_' and digits, and trailing '.', '-', '@' and '_', and moves the start and end offsets by the
 * number of characters removed. It then drops tokens shorter than 3 or longer than 90 characters,
 * and tokens under 6 characters that contain '@'. FilteringTokenFilter calls accept once per token
 * and skips every token for which it returns false.
 */
package com.solridex.search.analyze;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.FilteringTokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

public class ExeFilter extends FilteringTokenFilter
{
    private static final Log log = LogFactory.getLog(ExeFilter.class);

    public static final int TOKEN_MIN_SIZE = 3;
    public static final int TOKEN_MAX_SIZE = 90;
    private static final int TOKEN_EMAIL_SIZE = 6;

    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private final OffsetAttribute offsetAttr = addAttribute(OffsetAttribute.class);

    private ExeTokenizer exeTokenizer;

    /**
     * Construct a token stream filtering the given input.
     * @param positionIncrementEnabled
     * @param in
     */
    public ExeFilter(boolean positionIncrementEnabled, TokenStream in) {
        super(positionIncrementEnabled, in);
        // The cast requires the wrapped stream to be an ExeTokenizer itself; any other TokenStream
        // fails here with a ClassCastException.
        exeTokenizer = (ExeTokenizer)in;
    }

    protected boolean accept() throws IOException
    {
        char[] token = termAtt.buffer();
        int len = termAtt.length();
        int startStart = offsetAttr.startOffset();
        int endStart = offsetAttr.endOffset();
        int numRemove = 0;

        // Remove any end of word or embedded punctuation (and digits) at the beginning of token
        while (token[0] == '.' || token[0] == '-' || token[0] == '@' || token[0] == '_' ||
               Character.isDigit(token[0])) {
            // Each pass shortens the term by one and shifts the buffer left. For example, "-.abc"
            // (length 5) loses two characters and becomes "abc" (length 3). "12ab" is rejected
            // once len drops to 2, so the loop stops before it runs out of real characters.
            if (--len < TOKEN_MIN_SIZE) return (false);
            ++numRemove;
            System.arraycopy(token, 1, token, 0, len);
        }
        if (numRemove != 0) {
            termAtt.setLength(len);
            // The start offset advances by the number of leading characters dropped: a start of 10
            // with two characters removed becomes 12.
            startStart += numRemove;
            offsetAttr.setOffset(startStart, endStart);
        }

        // Remove any end of word or embedded punctuation at the end of token
        for (int ind = len - 1;; --ind) {
            // Trailing characters are only counted off len, not moved, and trailing digits are
            // kept; the same minimum-length check can end the whole method early.
            if (token[ind] == '.' || token[ind] == '-' || token[ind] == '@' || token[ind] == '_') {
                if (--len < TOKEN_MIN_SIZE) return (false);
            } else {
                break;
            }
        }
        numRemove = termAtt.length() - len;
        if (numRemove != 0) {
            termAtt.setLength(len); // handles decrease only
            // termAtt.length() still held the untrimmed length when numRemove was computed, so the
            // end offset falls by the number of trailing characters stripped.
            endStart -= numRemove;
            offsetAttr.setOffset(startStart, endStart);
        }

        String sToken = new String(token, 0, termAtt.length());

        boolean bAccept = true;

        // Reject if outside the token size limits
        if (termAtt.length() < TOKEN_MIN_SIZE || termAtt.length() > TOKEN_MAX_SIZE) {
            bAccept = false;
        }

        // Reject short tokens containing '@'
        else if (termAtt.length() >= TOKEN_EMAIL_SIZE || sToken.indexOf('@') == -1)
        {
            // Pass
        } else {
            // Reached only for tokens of 3 to 5 characters that contain '@', such as "a@bc".
            bAccept = false;
        }

        return bAccept;
    }
}
