package com.solridex.search.api;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Summary of an index creation: its status, the index and files folders, and the message of each
 * file that failed.
 */
public class CreateComplete implements Serializable
{
    private String status;
    private String index;
    private String filesDir;
    /**
     * One message per failed file. It stays null until setExceptions is called.
     */
    private String[] exceptions;

    public void setStatus(String status)
    {
        this.status = status;
    }

    public void setIndex(String index)
    {
        this.index = index;
    }

    public void setFilesDir(String filesDir)
    {
        this.filesDir = filesDir;
    }

    public void setExceptions(String[] exceptions)
    {
        this.exceptions = exceptions;
    }

    /**
     * Arrays.toString prints a null array as "null", so a summary with no exceptions set still
     * formats. Unset fields also print as null.
     */
    @Override
    public String toString()
    {
        return "status: " + status + ", index: " + index + ", files: " + filesDir + ", exceptions: "
                + Arrays.toString(exceptions);
    }
}
