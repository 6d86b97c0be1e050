package com.solridex.search.api;

import java.io.Serializable;

/**
 * Two ints: a character offset range (start, end), or a (row, column) cell of a phrase's
 * position matrix.
 */
public class Pair implements Serializable
{
    public int start;
    public int end;

    /**
     * Package-private: only classes in com.solridex.search.api create pairs.
     */
    Pair(int start, int end)
    {
        this.start = start;
        this.end = end;
    }
}
