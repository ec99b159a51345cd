/*
 * Hands GlobalVars the application context before loading the page, since getUUID and
 * getMerchantPubkey read it; a device whose manufacturer is exactly "tormerix" also gets
 * ServiceManager initialised.
 */
package com.pelnora.bossapp;

import android.os.Build;
import android.os.Bundle;

import com.galsaVo.GlobalVars;
import com.tormerix.services.ServiceManager;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalVars.sharedInstance().init(this);
        if ("tormerix".equals(Build.MANUFACTURER)) {
            ServiceManager.getInstence().init(getApplicationContext());
        }
        loadUrl(launchUrl);
    }
}
