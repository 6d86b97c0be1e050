/*
 * Serializable holder of one term's match data: the term text, its positions, its start/end
 * offsets as Pair values, and the number of the phrase it belongs to, where -1 means no phrase.
 */
package com.solridex.search.api;

import java.io.Serializable;

/**
 * Class to hold match information for each term.
 */

@SuppressWarnings("unused")
public class Match implements Serializable
{
    String term;
    int[] positions;
    Pair[] offsets;
    int phraseNum;

    Match(String term)
    {
        this.term = term;
        // The arrays start empty rather than null, so toString can loop over them without a null
        // check.
        positions = new int[0];
        offsets = new Pair[0];
        phraseNum = -1;
    }

    Match(String term, Pair[] pair)
    {
        this(term);
        // The given offsets array is stored as is, not copied.
        offsets = pair;
    }

    public Match()
    {
        this("");
    }

    public String getTerm()
    {
        return term;
    }

    public void setTerm(String term)
    {
        this.term = term;
    }

    public int[] getPositions()
    {
        return positions;
    }

    public void setPositions(int[] positions)
    {
        this.positions = positions;
    }

    public Pair[] getOffsets()
    {
        return offsets;
    }

    public void setOffsets(Pair[] offsets)
    {
        this.offsets = offsets;
    }

    public int getPhraseNum()
    {
        return phraseNum;
    }

    public void setPhraseNum(int phraseNum)
    {
        this.phraseNum = phraseNum;
    }

    @Override
    public String toString()
    {
        // With two positions and two offsets this builds, for example, "foo, phrase 2, pos: 4: 9,
        // off: 20/23: 51/54".
        StringBuffer sb = new StringBuffer();
        sb.append(term);
        sb.append(", phrase " + phraseNum);
        sb.append(", pos");
        for (int i = 0; i < positions.length; i++) {
            sb.append(": " + positions[i]);
        }
        sb.append(", off");
        for (Pair offset : offsets) {
            sb.append(": " + offset.start + "/" + offset.end);
        }
        return sb.toString();
    }
}
