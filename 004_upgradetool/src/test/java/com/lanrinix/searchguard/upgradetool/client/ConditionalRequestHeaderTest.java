/*
 * Checks that IfMatch and IfNoneMatch name the matching HTTP headers and keep the ETag exactly as
 * passed, quotes included.
 */
package com.lanrinix.searchguard.upgradetool.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ConditionalRequestHeaderTest {

    @Test
    void carriesTheEtagAsGiven() {
        ConditionalRequestHeader ifMatch = new ConditionalRequestHeader.IfMatch("\"v1\"");
        ConditionalRequestHeader ifNoneMatch = new ConditionalRequestHeader.IfNoneMatch("v2");

        assertEquals("If-Match", ifMatch.getName());
        assertEquals("\"v1\"", ifMatch.getValue());
        assertEquals("If-None-Match", ifNoneMatch.getName());
        assertEquals("v2", ifNoneMatch.getValue());
        // getElements parses the value as a header element, here a single one named v2.
        assertEquals("v2", ifNoneMatch.getElements()[0].getName());
    }
}
