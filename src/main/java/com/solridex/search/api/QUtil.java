/*
 * Static helpers for phrase and proximity matching over per-term position lists.
 * getFirstMatchForPhrase and getNextMatchForPhrase walk the Match entries of one phrase in array
 * order. getTermGroupsForPhrase takes a position array with one row per phrase term and links one
 * position from each row, row by row, into groups of (row, column) Pairs. Each chosen position
 * must fall within the slop of the position chosen in the row before it.
 */
package com.solridex.search.api;

import com.solridex.search.index.Cfg;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Primarily additional C-like functions needed for phrase/prox search.
 */
public class QUtil
{
    //
    // Roughly a show function for a 2d array
    //
    @SuppressWarnings("unused")
    private void show(final int[][] pos)
    {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pos.length; i++) {
            sb.append("\r\n");
            for (int j = 0; j < pos[i].length; j++) {
                sb.append("[" + i + "][" + j + "]=" + pos[i][j] + ", ");
            }
        }

        System.out.println(sb.toString());
    }

    /**
     * Roughly a show function for a 2d array
     *
     * @param <T>
     * @param pos
     */
    public static <T> void show2(final T[][] pos)
    {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pos.length; i++) {
            sb.append("\r\n");
            for (int j = 0; j < pos[i].length; j++) {
                sb.append(pos[i][j] + ", ");
            }
        }
        System.out.println(sb.toString());
    }

    //
    // Roughly a c strtok replacement
    //
    static int getFirstMatchForPhrase(final Match[] matches, int toks)
    {
        for (int i = 0; i < matches.length; i++) {
            if (matches[i].phraseNum == toks) return (i);
        }
        return (-1);
    }

    //
    // Roughly a c strtok replacement (for repeated calls)
    //
    static int getNextMatchForPhrase(final Match[] matches, int toks, int lastCalled)
    {
        final int nextEle = lastCalled + 1;
        // Only the entry directly after lastCalled is checked, so the matches of one phrase must
        // sit next to each other in the array; the first gap ends the walk with -1.
        if (nextEle < matches.length && matches[nextEle].phraseNum == toks) return (nextEle);
        return (-1);
    }

    //
    // Find a part inside a row
    //
    private static int find(final int[] a, final int key, final int slop)
    {
        if (Cfg.myDebug) System.out.println(Arrays.toString(a));
        for (int i = 0; i < a.length; i++) {
            // A later position fits when it is at most slop+1 ahead of key, and an equal or
            // earlier one fits when adding slop puts it past key. With key 5 and slop 0 only 6
            // fits; with slop 2 any value from 4 to 8 fits. The first fitting column in row order
            // is returned.
            if (key < a[i]) {
                if ((a[i]) <= key + slop + 1) return i;
            } else if (a[i] + slop > key) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Get all ordered valid group of terms for a phrase
     *
     * @param pos position array from the query
     * @param slop
     */
    public static Pair[][] getTermGroupsForPhrase(final int[][] pos, int slop)
    {
        if (Cfg.myDebug) System.out.println("\r\nEntered getTermGroupsForPhrase, slop is " + slop);
        final ArrayList<Pair> termGroup = new ArrayList<Pair>();
        final ArrayList<Pair[]> termGroups = new ArrayList<Pair[]>();

        int i = 1;
        int j = 0;
        // pos needs at least two rows and a non-empty row 0, since pos[0][0] and pos[1] are read
        // before any length check.
        int key = pos[0][0];
        boolean quit = false;

        if (Cfg.myDebug) {
            System.out.println(Arrays.toString(pos[j]));
            System.out.println("start column is " + j + " for row 0\r\n");
        }
        termGroup.add(new Pair(0, 0));

        while (quit == false) {
            int ret = find(pos[i], key, slop);
            if (ret == -1) { // - No valid col found
                if (Cfg.myDebug) System.out.println("no column for row " + i + "\r\n");
                // On a dead end the search restarts from the next column of row 0; setting i to 0
                // lets the i++ at the end of the loop resume at row 1.
                if ((j + 1) != pos[0].length) {
                    i = 0;
                    key = pos[0][++j];
                    if (Cfg.myDebug) {
                        System.out.println(Arrays.toString(pos[0]));
                        System.out.println("start column is " + j + " for row 0\r\n");
                    }
                    termGroup.clear();
                    termGroup.add(new Pair(i, j));
                } else {
                    quit = true;
                }
            } else {
                if (Cfg.myDebug) System.out.println("good column is " + ret + " for row " + i + "\r\n");
                // Only the first fitting column of each row is taken and no other column is tried
                // later, so each row-0 anchor yields at most one group.
                termGroup.add(new Pair(i, ret));
                key = pos[i][ret];
                // For example, with pos {{1,10},{2,20}} and slop 0, anchor 1 links to 2 and the
                // group [(0,0),(1,0)] is saved. Anchor 10 then finds no fit in row 1, and since it
                // is the last column of row 0 the search quits with one group.
                if ((i + 1) == pos.length) {
                    if (Cfg.myDebug) System.out.println("Found group of terms for phrase: " + termGroup + "\r\n");
                    final Pair[] group = termGroup.toArray(new Pair[termGroup.size()]);
                    termGroups.add(group);

                    if ((j + 1) != pos[0].length) {
                        i = 0;
                        key = pos[0][++j];
                        if (Cfg.myDebug) {
                            System.out.println(Arrays.toString(pos[0]));
                            System.out.println("start column is " + j + " for row 0\r\n");
                        }
                        termGroup.clear();
                        termGroup.add(new Pair(i, j));
                    } else {
                        quit = true;
                    }
                }
            }
            i++;
        }

        final Pair[][] ret = termGroups.toArray(new Pair[termGroups.size()][]);
        return ret;
    }
}
