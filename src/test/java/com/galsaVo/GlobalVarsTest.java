package com.galsaVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.selmebex.StringHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class GlobalVarsTest {
    @Before
    public void setUp() {
        GlobalVars.sharedInstance().init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void getUUIDIsAStableDeviceIdOrderIdsStartWith() {
        String uuid = GlobalVars.getUUID();
        assertTrue(uuid.length() >= 12);
        assertEquals(uuid, GlobalVars.getUUID());
        assertTrue(StringHelper.getOrderID().startsWith(uuid.substring(0, 12)));
    }

    @Test
    public void getMerchantPubkeyGivesThePayAndRefundRsaKeys() throws Exception {
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        RSAPublicKey pay = (RSAPublicKey) rsa.generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(GlobalVars.getMerchantPubkey(true))));
        RSAPublicKey refund = (RSAPublicKey) rsa.generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(GlobalVars.getMerchantPubkey(false))));
        assertNotEquals(pay.getModulus(), refund.getModulus());
    }
}
