/*
 * Repeats the release lookups of SigsUtilTest with the "mode" system property set to "batch", in
 * which SigsUtil connects through DriverManager, and checks that closeBdb shuts the embedded Derby
 * database down with its normal message on System.err. The static block comes before the env
 * field, so the property is set before CodesearchEnv is created. A second test runs SearchApp's
 * codesearch build in the same mode.
 */
package com.solridex.search.index;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.ClassRule;
import org.junit.Test;

/** Release lookups through DriverManager in batch mode (-Dmode=batch). */
public class SigsUtilBatchTest
{
    static {
        System.setProperty("mode", "batch");
    }

    @ClassRule
    public static CodesearchEnv env = new CodesearchEnv();

    @Test
    public void lookupsThenDerbyShutsDownNormally() throws Exception
    {
        SigsUtilTest.checkLookups(new SigsUtil(env.sigDir.getPath()));
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // closeBdb reports on System.err, so the stream is captured while it runs and restored in
        // the finally block.
        System.setErr(new PrintStream(out, true));
        try {
            SigsUtil.closeBdb();
        } finally {
            System.setErr(err);
        }
        assertTrue(out.toString(), out.toString().contains("Derby shut down normally"));
    }

    @Test
    public void searchAppBuildsInBatchMode() throws Exception
    {
        // SearchApp reads its mode from env.props rather than from the system property.
        env.props.put("mode", "batch");
        String log = env.runSearchApp("build", "codesearch");
        // The pattern allows any run of spaces between the labels and the counts: 5 files indexed,
        // 1 failed.
        assertTrue(log, log.matches("(?s).*Total files indexed: +5 +failed: +1\n.*"));
    }
}
