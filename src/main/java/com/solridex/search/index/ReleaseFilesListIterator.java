/*
 * Supplies FileItems for a fixed array of file ids. Each item is fetched through SigsUtil.getFile
 * only when the base iterator asks for that index.
 */
package com.solridex.search.index;

import com.solridex.signatures.DataItemListIterator;
import com.solridex.signatures.DataSetException;
import com.solridex.signatures.dataitems.DataItem;
import com.solridex.signatures.dataitems.FileItem;

/**
 * Iterator that takes a long[] of file ids and returns
 * FileItems when asked.
 */
public class ReleaseFilesListIterator extends DataItemListIterator
{
    long[] fIds;
    SigsUtil sigs;
 
    public ReleaseFilesListIterator(long[] fIds, SigsUtil sigs)
    {
        super(fIds.length);
        this.fIds = fIds;
        this.sigs = sigs;
    }
 
    /**
     * The index goes straight into fIds, whose length was handed to super as the item count.
     */
    @Override
    protected DataItem getItem(int index) throws DataSetException
    {
        FileItem fi = sigs.getFile(fIds[index]);
        return fi;
    }
}
