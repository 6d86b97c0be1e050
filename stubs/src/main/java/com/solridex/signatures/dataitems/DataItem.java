/*
 * Stand-in for the signature data set library (not served by any registry): a small replacement
 * written for this project from its callers.
 */
package com.solridex.signatures.dataitems;

/** An item of the signature data set: a file or a release. */
public interface DataItem {
}
