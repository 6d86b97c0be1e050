/*
 * Runs the inherited end-to-end test with codesearch.analyzer set to v1.
 */
package com.solridex.search.index;

public class AnalyzerV1Test extends AnalyzerChoice
{
    static {
        System.setProperty("codesearch.analyzer", "v1");
    }
}
