/*
 * Runs a local HTTP server on the port that the env rule routes HTTP proxy traffic to. The server
 * answers 3 for paths ending in /ami-launch-index and an empty body for every other path. The test
 * then expects configuration to read host id 3, and a build to index java documents but none for c
 * or misc.
 */
package com.solridex.search.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/** A host whose instance metadata (a local stand-in reached through the proxy setting) answers. */
public class ClusterHostTest
{
    @ClassRule
    public static CodesearchEnv env = new CodesearchEnv();
    static HttpServer metadata;

    @BeforeClass
    public static void start() throws Exception
    {
        // The env rule set http.proxyHost and http.proxyPort to this address, so plain HTTP
        // metadata requests arrive here.
        metadata = HttpServer.create(new InetSocketAddress("127.0.0.1", env.metadataPort), 0);
        metadata.createContext("/", exchange -> {
            // Any other path still gets status 200, with an empty body.
            byte[] body = (exchange.getRequestURI().toString().endsWith("/ami-launch-index") ? "3" : "").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        metadata.start();
    }

    @AfterClass
    public static void stop()
    {
        metadata.stop(0);
    }

    @Test
    public void launchIndexPicksTheLanguagesThisNodeBuilds() throws Exception
    {
        // The test expects configuration to see an EC2 host whose id is the launch index served
        // above.
        assertTrue(Cfg.IS_EC2);
        assertEquals(3, Cfg.hostId);
        OpenSearchIndex.build();
        // Two java documents and no c or misc ones is what a node with launch index 3 is expected
        // to build.
        assertEquals(2, OpenSearchIndexTest.docs(env, "java").size());
        assertEquals(0, OpenSearchIndexTest.docs(env, "c").size());
        assertEquals(0, OpenSearchIndexTest.docs(env, "misc").size());
    }
}
