/*
 * Runs the inherited end-to-end test with codesearch.analyzer set to v2.
 */
package com.solridex.search.index;

public class AnalyzerV2Test extends AnalyzerChoice
{
    static {
        System.setProperty("codesearch.analyzer", "v2");
    }
}
