package com.solridex.search.index;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Release lookups through DriverManager in batch mode (-Dmode=batch). */
public class SigsUtilBatchTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static CodesearchEnv env;

    @BeforeClass
    public static void start() throws Exception
    {
        System.setProperty("mode", "batch");
        env = new CodesearchEnv(tmp.getRoot());
    }

    @AfterClass
    public static void stop()
    {
        env.stop();
    }

    @Test
    public void lookupsThenDerbyShutsDownNormally() throws Exception
    {
        SigsUtilTest.checkLookups(new SigsUtil(env.sigDir.getPath()));
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            SigsUtil.closeBdb();
        } finally {
            System.setErr(err);
        }
        assertTrue(out.toString(), out.toString().contains("Derby shut down normally"));
    }
}
