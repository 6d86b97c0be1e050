/*
 * Holds one search hit as a plain mutable bean whose fields keep Java defaults (null or 0) until
 * their setters run. The array getters and setters hand over the same array reference, so changes
 * made to a returned array also change this object. ProductSearch fills it, and callers read it
 * back. The docNumber can be passed to ProductSearch.getContents to fetch the file's text.
 */
package com.solridex.search.api;

import java.io.Serializable;

/**
 * One hit of a product query: the file's metadata, its highlighted fragments and the match
 * information of each query term.
 */
public class ProductDocument implements Serializable
{
    /**
     * Highlighted snippets of the file; the tests find the caller's start and end tags around each
     * matched term.
     */
    private String[] fragments;
    /**
     * Document number within the index, which the tests hand back to ProductSearch.getContents.
     */
    private int docNumber;
    private int docLength;
    private String fileName;
    private String filePath;
    private String fileType;
    /**
     * Charset name the file was read with, such as UTF-8 or UTF-16LE in the tests.
     */
    private String encoding;
    private int[] nodes;
    /**
     * One Match per query term; with the NO_OFFSETS option the tests find this array empty, not
     * null.
     */
    private Match[] matches;

    public String[] getFragments()
    {
        return fragments;
    }

    public void setFragments(String[] fragments)
    {
        this.fragments = fragments;
    }

    public int getDocNumber()
    {
        return docNumber;
    }

    public void setDocNumber(int docNumber)
    {
        this.docNumber = docNumber;
    }

    public int getDocLength()
    {
        return docLength;
    }

    public void setDocLength(int docLength)
    {
        this.docLength = docLength;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    public String getFileType()
    {
        return fileType;
    }

    public void setFileType(String fileType)
    {
        this.fileType = fileType;
    }

    public String getEncoding()
    {
        return encoding;
    }

    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }

    public int[] getNodes()
    {
        return nodes;
    }

    public void setNodes(int[] nodes)
    {
        this.nodes = nodes;
    }

    public Match[] getMatches()
    {
        return matches;
    }

    public void setMatches(Match[] matches)
    {
        this.matches = matches;
    }
}
