package com.tormerix.utils;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeyToolsTest {
    @Test
    public void keysAndOwnersKeptInThePedKeyStore() {
        assertTrue(KeyTools.SaveKey(7, 4, "0123456789ABCDEF0123456789ABCDEF"));
        assertEquals("0123456789ABCDEF0123456789ABCDEF", KeyTools.GetKeyString(7, 4));
        assertFalse(KeyTools.SaveKey(7, 4, "0123")); // shorter than 16
        assertNull(KeyTools.GetKeyBytes(8, 4));
        assertTrue(KeyTools.SaveKeyOwner(7, 4, List.<Object>of("com.a", "com.b")));
        assertEquals(List.of("com.a", "com.b"), KeyTools.GetKeyOwnerStringList(7, 4));
        assertEquals("owner7TAK.key", KeyTools.getOwnerFileName(7, 4));
    }
}
