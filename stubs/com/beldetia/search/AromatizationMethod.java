/* Stand-in for the chemistry toolkit (not available here): the aromaticity model of a search; the chemistry is done by CDK. */
package com.beldetia.search;

/**
 * Aromaticity model applied to both structures before matching.
 */
public enum AromatizationMethod {
    /** Daylight aromaticity (CDK's Daylight electron donation model). */
    GENERAL
}
