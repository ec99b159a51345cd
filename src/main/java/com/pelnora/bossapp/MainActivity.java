package com.pelnora.bossapp;

import android.os.Bundle;

import com.galsaVo.GlobalVars;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalVars.sharedInstance().init(this);
        loadUrl(launchUrl);
    }
}
