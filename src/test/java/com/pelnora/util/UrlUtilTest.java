/*
 * Checks that UrlUtil.urlSplit splits on & and =, keeps a repeated key's last value, maps a bare
 * key to an empty string, and gives an empty map for null.
 */
package com.pelnora.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Map;

public class UrlUtilTest {
    @Test
    public void splitsQueryIntoKeysAndValues() {
        Map<String, String> q = UrlUtil.urlSplit("id=7&mode=full&flag&id=8");
        assertEquals("8", q.get("id"));
        assertEquals("full", q.get("mode"));
        assertEquals("", q.get("flag"));
        assertEquals(3, q.size());
        assertTrue(UrlUtil.urlSplit(null).isEmpty());
    }
}
