/*
 * Checks Props, which reads a key=value file, trims spaces around keys and values, splits a line
 * only at its first '=', rewrites the file in place when a known key is set, and overwrites the
 * whole file through replaceProperties. One test walks a single file through reading, setting and
 * replacing, then saves to /dev/full, a device where every write fails.
 */
package com.solridex.search.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readRewriteAndReplace() throws Exception
    {
        File f = tmp.newFile("codesearch.properties");
        Files.writeString(f.toPath(), "# settings\nopensearch_index = /idx\nurl=a=b\n\nis_cluster=false\n");
        Props props = new Props(f);
        // "opensearch_index = /idx" yields "/idx", so the spaces around '=' are trimmed, and
        // "url=a=b" yields "a=b" because only the first '=' splits.
        assertEquals("/idx", props.getProperty("opensearch_index"));
        assertEquals("a=b", props.getProperty("url"));
        assertNull(props.getProperty("missing"));

        // only a known name is set; comments and blank lines stay
        props.setProperty("opensearch_index", "/new");
        props.setProperty("missing", "x");
        // The changed line is written back without spaces, and the unknown key "missing" is not
        // appended.
        assertEquals("# settings\nopensearch_index=/new\nurl=a=b\n\nis_cluster=false\n", Files.readString(f.toPath()));

        // The text replaces the file, then each name/value pair is applied on top of it: b=2
        // becomes b=3, and the saved file ends with a newline.
        props.replaceProperties("a=1\nb=2", "b", "3");
        assertEquals("a=1\nb=3\n", Files.readString(f.toPath()));
        assertEquals("3", new Props(f).getProperty("b"));
        props.replaceProperties("");
        props.replaceProperties("c=4");
        assertEquals("c=4\n", Files.readString(f.toPath()));

        // a save that fails when its last bytes are flushed keeps the old lines
        Props full = new Props(new File("/dev/full"));
        full.replaceProperties("d=5");
        assertNull(full.properties);
    }
}
