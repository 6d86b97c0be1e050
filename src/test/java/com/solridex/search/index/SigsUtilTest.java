/*
 * Checks SigsUtil's release and file lookups against the data set that CodesearchEnv prepares,
 * using the no-argument constructor that goes through a JNDI data source, and checks
 * Accessor.getObjectSize against the environment's S3 folder. checkLookups holds the answers that
 * both connection modes share and is reused by SigsUtilBatchTest. Unknown ids give an empty string
 * or array, except getOuterFileId, which throws DataSetException.
 */
package com.solridex.search.index;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.solridex.signatures.DataSetException;

import org.junit.ClassRule;
import org.junit.Test;

/** Release lookups through the web container's data source (JNDI), and the S3 listing. */
public class SigsUtilTest
{
    @ClassRule
    public static CodesearchEnv env = new CodesearchEnv();

    /** The lookups that both connection modes answer alike. */
    static void checkLookups(SigsUtil sigs) throws Exception
    {
        SigsUtil.ReleaseRow row = sigs.getReleaseInfo(101);
        // Release 101 prints as rel-2.0.tar with outer file 11, the same values the indexed
        // documents carry as rId and ofId.
        assertEquals("demo(1) 2.0(2) rel-2.0.tar(101, 11)", row.toString());
        assertEquals("", sigs.getReleaseInfo(999).getReleaseFilePath());
        assertEquals("rel-1.0.zip", sigs.getReleasePath(100));
        assertEquals("", sigs.getReleasePath(999));
    }

    @Test
    public void releaseLookups() throws Exception
    {
        SigsUtil sigs = new SigsUtil();
        checkLookups(sigs);
        // Release 101 holds files 1, 3, 5 and 30001.
        assertArrayEquals(new long[] { 1, 3, 5, 30001 }, sigs.getFilesForRelease(101));
        assertArrayEquals(new long[0], sigs.getFilesForRelease(999));
        assertEquals("rel-1.0.zip", sigs.getReleaseName(100));
        assertEquals("", sigs.getReleaseName(999));
        assertEquals(11, sigs.getOuterFileId(101));
        try {
            sigs.getOuterFileId(999);
            fail();
        } catch (DataSetException expected) {
        }
        assertEquals("app.py", sigs.getFile(3).getName());
        assertEquals("util.c", sigs.getFileName(2));
        // File 1 belongs to both releases, which is why its document carries both 100 and 101.
        assertArrayEquals(new long[] { 100, 101 }, sigs.getReleasesForFile(1));
        assertArrayEquals(new long[0], sigs.getReleasesForFile(999));
    }

    @Test
    public void objectSizeAcrossListingPages() throws Exception
    {
        // 120 keys under folder 9 make the listing run past its first page of 100 keys.
        for (int i = 0; i < 120; i++)
            CodesearchEnv.write(new java.io.File(env.s3Dir, "srcstore-bucket/9/k" + (1000 + i)), "x" + i);
        Accessor s3 = new Accessor();
        // 54 bytes is the length of file 1's text, the Hello class.
        assertEquals(54, s3.getObjectSize("0/1"));
        // past the first page of 100 keys
        assertEquals(4, s3.getObjectSize("9/k1119"));
        assertEquals(-1, s3.getObjectSize("9/none"));
    }
}
