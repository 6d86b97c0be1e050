/*
 * Builds a throwaway codesearch environment in a temporary folder. It writes a tab-separated
 * signature data set and creates an embedded Derby release database reached through simple-jndi.
 * It starts an s3proxy child process that serves file texts over HTTPS from a folder, and sets
 * HTTP proxy properties pointing at a port a test may serve. before() writes every file first,
 * then copies props into system properties, and finally starts s3proxy and waits for its port;
 * after() stops the process and deletes the folder. runSearchApp passes the same props as -D flags
 * to a child JVM.
 */
package com.solridex.search.index;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.rules.ExternalResource;

/**
 * Codesearch mode on this machine's stand-ins: a signature data set read by the stubs/ library, a
 * Derby release database reached through simple-jndi, s3proxy serving the file contents, and a
 * proxy setting that keeps the EC2 metadata request on this machine. The settings are made JVM
 * system properties, so a test class holds it as its class rule, which starts it before any
 * codesearch class loads.
 */
class CodesearchEnv extends ExternalResource
{
    /**
     * Temporary root, the signature data folder, the per-language index root, s3proxy's bucket
     * folder, and the codesearch properties file.
     */
    File dir, sigDir, indexDir, s3Dir, config;
    /**
     * Kept in insertion order; before() copies it into system properties and runSearchApp into -D
     * flags.
     */
    final Map<String, String> props = new LinkedHashMap<String, String>();
    /**
     * Port picked in before(); http.proxyHost and http.proxyPort point at it, so a test serving
     * metadata must listen here.
     */
    int metadataPort;
    private Process s3proxy;

    /** File id, name, release ids and text of each file of the data set. */
    static final Object[][] FILES = {
        { 1L, "Hello.java", "100,101", "public class Hello { String fruit = \"banana split\"; }\n" },
        { 2L, "util.c", "100", "int banana(void) { return 1; }\n" },
        { 3L, "app.py", "101", "def banana():\n    return \"mango\"\n" },
        { 4L, "orphan.java", "", "orphan banana\n" },
        { 5L, "Hello.java", "101", "public class Hello { int banana; }\n" },
        { 30001L, "big.c", "101", "int banana_big;\n" },
        { 10L, "rel-1.0.zip", "", "zip" },
        { 11L, "rel-2.0.tar", "", "tar" },
    };

    @Override
    protected void before() throws Exception
    {
        dir = Files.createTempDirectory("codesearch").toFile();
        sigDir = new File(dir, "sig");
        indexDir = new File(dir, "idx");
        s3Dir = new File(dir, "s3");
        config = new File(dir, "codesearch.properties");
        // One empty index folder per language name.
        for (String lang : Lang.LANG_NAME)
            new File(indexDir, lang).mkdirs();

        StringBuilder files = new StringBuilder();
        for (Object[] f : FILES) {
            // One files.txt line per file with id, name and comma-separated release ids;
            // orphan.java has an empty release list.
            files.append(f[0] + "\t" + f[1] + "\t" + f[2] + "\n");
            long id = (Long) f[0];
            // The object key is srcstore-bucket/<id / 25000>/<id>. For example id 5 lands in
            // folder 0, and id 30001 in folder 1 because 30001 / 25000 is 1 in integer division.
            write(new File(s3Dir, "srcstore-bucket/" + id / 25000 + "/" + id), (String) f[3]);
        }
        write(new File(sigDir, "files.txt"), files.toString());
        // Pairs release 100 with file id 10 (rel-1.0.zip) and release 101 with 11 (rel-2.0.tar),
        // the same ids the database rows carry.
        write(new File(sigDir, "releases.txt"), "100\t10\n101\t11\n");
        // Lists the file ids of each release; release 101 includes 30001, the only file under
        // bucket folder 1.
        write(new File(sigDir, "xdi/releases.txt"), "100\t1,2\n101\t1,3,5,30001\n");
        makeBdb();

        // s3Port goes into regions.xml and the s3proxy config, and metadataPort into the proxy
        // properties.
        int s3Port = freePort();
        metadataPort = freePort();
        // Read through the config.file property; it points the index root at indexDir and turns
        // clustering off.
        write(config, "opensearch_index=" + indexDir + "\npart1=1234\npart2=5678\nnum_docs_to_index=1000\n"
                + "num_docs_before_msg=100\nnum_indexing_threads=2\nis_cluster=false\nis_reporting=true\n");
        // JNDI entry jdbc/bdbtest under the simple-jndi root: an embedded Derby DataSource for the
        // database makeBdb creates.
        write(new File(dir, "jndi/jdbc/bdbtest.properties"), "type=javax.sql.DataSource\n"
                + "driver=org.apache.derby.jdbc.EmbeddedDriver\nurl=jdbc:derby:" + sigDir + "/bdb\nuser=TDL\npassword=any\n");
        write(new File(dir, "regions.xml"), "<XmlResponse><Regions><Region><Name>us-east-1</Name><Endpoint>"
                + "<ServiceName>s3</ServiceName><Http>false</Http><Https>true</Https>"
                + "<Hostname>127.0.0.1:" + s3Port + "</Hostname></Endpoint></Region></Regions></XmlResponse>\n");

        props.put("config.file", config.getPath());
        props.put("derby.system.home", sigDir.getPath());
        props.put("java.naming.factory.initial", "org.osjava.sj.SimpleJndiContextFactory");
        props.put("org.osjava.sj.root", new File(dir, "jndi").getPath());
        props.put("org.osjava.sj.jndi.shared", "true");
        props.put("org.osjava.sj.space", "java:comp/env");
        props.put("org.osjava.sj.delimiter", "/");
        props.put("com.amazonaws.regions.RegionUtils.fileOverride", new File(dir, "regions.xml").getPath());
        // s3proxy's certificate comes from keytool below, not from a public authority, so the
        // SDK's certificate checks are turned off.
        props.put("com.amazonaws.sdk.disableCertChecking", "true");
        // Plain HTTP requests, the instance metadata query among them, go to metadataPort.
        props.put("http.proxyHost", "127.0.0.1");
        props.put("http.proxyPort", String.valueOf(metadataPort));
        // These are JVM-wide settings, and runSearchApp replays the same map in child JVMs.
        for (Map.Entry<String, String> e : props.entrySet())
            System.setProperty(e.getKey(), e.getValue());

        // Started last; this returns once the port accepts a connection, or throws after 60
        // seconds.
        startS3proxy(s3Port);
    }

    static void write(File f, String text) throws Exception
    {
        // Writes UTF-8 text; FileUtils creates any missing parent folders.
        FileUtils.writeStringToFile(f, text, StandardCharsets.UTF_8);
    }

    static int freePort() throws Exception
    {
        // Binding port 0 lets the OS choose an unused port; the socket closes on return so the
        // caller can bind it.
        try (ServerSocket ss = new ServerSocket(0)) {
            return ss.getLocalPort();
        }
    }

    /** The release database, made from the shipped schema; rows go in as parameters. */
    private void makeBdb() throws Exception
    {
        // The database folder lies in sigDir, matching the JNDI url and derby.system.home.
        String url = "jdbc:derby:" + sigDir + "/bdb";
        try (Connection conn = DriverManager.getConnection(url + ";create=true");
             Statement st = conn.createStatement()) {
            String schema = new String(getClass().getResourceAsStream("/bdb-schema.sql").readAllBytes(), StandardCharsets.UTF_8);
            // Lines starting with -- are stripped, the rest is split on semicolons, and blank
            // pieces are skipped.
            for (String sql : schema.replaceAll("(?m)^--.*$", "").split(";"))
                if (sql.trim().length() != 0) st.execute(sql);
            insert(conn, "insert into tdl.components values (?, ?)", 1L, "demo");
            insert(conn, "insert into tdl.versions values (?, ?, ?)", 1L, 1L, "1.0");
            insert(conn, "insert into tdl.versions values (?, ?, ?)", 2L, 1L, "2.0");
            // Release 100 belongs to version 1.0 and 101 to 2.0; each row also holds a path as
            // bytes and the file id 10 or 11 used in releases.txt.
            insert(conn, "insert into tdl.releases values (?, ?, ?, ?)", 100L, 1L, "/pub/rel-1.0.zip".getBytes(), 10L);
            insert(conn, "insert into tdl.releases values (?, ?, ?, ?)", 101L, 2L, "/pub/rel-2.0.tar".getBytes(), 11L);
        }
        try {
            // Derby signals a successful shutdown by throwing SQLException, hence the empty catch;
            // the shutdown releases the database for the code under test.
            DriverManager.getConnection(url + ";shutdown=true");
        } catch (java.sql.SQLException expected) {
        }
    }

    private static void insert(Connection conn, String sql, Object... values) throws Exception
    {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++)
                ps.setObject(i + 1, values[i]);
            ps.executeUpdate();
        }
    }

    private void startS3proxy(int port) throws Exception
    {
        String ks = new File(dir, "keystore.jks").getPath();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        run(keytool, "-genkeypair", "-alias", "s3proxy", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-keystore", ks, "-storepass", "password", "-keypass", "password");
        File conf = new File(dir, "s3proxy.properties");
        // No authorization, HTTPS on the chosen port with that keystore, and a filesystem backend
        // at s3Dir, so srcstore-bucket is the folder written in before().
        write(conf, "s3proxy.authorization=none\ns3proxy.secure-endpoint=https://127.0.0.1:" + port
                + "\ns3proxy.keystore-path=" + ks + "\ns3proxy.keystore-password=password\n"
                + "jclouds.provider=filesystem\njclouds.filesystem.basedir=" + s3Dir
                + "\njclouds.identity=local\njclouds.credential=local\n");
        // The path resolves against the basedir property, or against '..' when that property is
        // unset.
        String jar = new File(System.getProperty("basedir", ".."), "target/s3proxy.jar").getPath();
        // Both output streams go to s3proxy.log in the temporary folder, which after() deletes.
        s3proxy = new ProcessBuilder(javaCommand(), "-jar", jar, "--properties", conf.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "s3proxy.log")).start();
        // Polls every 200 ms. A connect that succeeds returns; an early exit or the 60-second
        // timeout throws with a pointer to the log.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception ex) {
                if (System.currentTimeMillis() > end || !s3proxy.isAlive())
                    throw new IllegalStateException("s3proxy did not start, see " + dir + "/s3proxy.log");
                Thread.sleep(200);
            }
        }
    }

    static String javaCommand()
    {
        // The java binary of the JDK running these tests.
        return System.getProperty("java.home") + "/bin/java";
    }

    /** Runs a command and returns what it printed. */
    static String run(String... command) throws Exception
    {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reads all output before waitFor, so the child never stalls on a full pipe; the text is
        // decoded with the platform charset.
        String out = new String(p.getInputStream().readAllBytes());
        // Any nonzero exit throws with the command line and its output.
        if (p.waitFor() != 0)
            throw new IllegalStateException(String.join(" ", command) + ": " + out);
        return out;
    }

    /** Runs SearchApp with these arguments in a new JVM on this environment's settings. */
    String runSearchApp(String... args) throws Exception
    {
        List<String> cmd = new ArrayList<String>();
        cmd.add(javaCommand());
        cmd.add("-cp");
        // The child gets this JVM's classpath and every props entry as a -D flag, so it sees the
        // same config, JNDI, AWS and proxy settings.
        cmd.add(System.getProperty("java.class.path"));
        for (Map.Entry<String, String> e : props.entrySet())
            cmd.add("-D" + e.getKey() + "=" + e.getValue());
        cmd.add(SearchApp.class.getName());
        for (String a : args)
            cmd.add(a);
        return run(cmd.toArray(new String[0]));
    }

    @Override
    protected void after()
    {
        // Stays null when before() fails before s3proxy starts.
        if (s3proxy != null)
            s3proxy.destroy();
        // Deletes the whole temporary tree, Derby database and log included, ignoring any failure.
        FileUtils.deleteQuietly(dir);
    }
}
