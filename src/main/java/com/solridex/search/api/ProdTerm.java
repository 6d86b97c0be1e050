/*
 * Pairs a Lucene Term with the number of the phrase it came from and that phrase's slop. The
 * one-argument constructor marks a term outside any phrase with phraseNum -1 and slop 0.
 */
package com.solridex.search.api;

import org.apache.lucene.index.Term;

/**
 * Class to hold original terms and spans converted products
 */
@SuppressWarnings("unused")
public class ProdTerm
{
    Term term;
    int phraseNum;
    int slop;

    ProdTerm(Term term)
    {
        this.term = term;
        phraseNum = -1;
        slop = 0;
    }

    ProdTerm(Term term, int phraseNum, int slop)
    {
        this.term = term;
        this.phraseNum = phraseNum;
        this.slop = slop;
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("ProdTerm: " + term + "," + phraseNum + ", " + slop);
        return sb.toString();
    }
}
