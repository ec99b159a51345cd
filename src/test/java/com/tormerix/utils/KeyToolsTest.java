/*
 * Saves a key under two indices and reads it back as a hex string; a short key is refused and a
 * first index never written returns null bytes.
 */
package com.tormerix.utils;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyToolsTest {
    @Test
    public void keysKeptInThePedKeyStore() {
        assertTrue(KeyTools.SaveKey(7, 4, "0123456789ABCDEF0123456789ABCDEF"));
        assertEquals("0123456789ABCDEF0123456789ABCDEF", KeyTools.GetKeyString(7, 4));
        assertFalse(KeyTools.SaveKey(7, 4, "0123")); // shorter than 16
        assertNull(KeyTools.GetKeyBytes(8, 4));
    }
}
