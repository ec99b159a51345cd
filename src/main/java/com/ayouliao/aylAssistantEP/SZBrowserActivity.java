package com.ayouliao.aylAssistantEP;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/** The in-app browser: a Cordova page loading the loadUrl extra, with pageTitleStr in its title bar. */
public class SZBrowserActivity extends CordovaActivity {
    @Override
    protected void loadConfig() {
        super.loadConfig();
        preferences.set("ShowTitle", true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("pageTitleStr"));
        loadUrl(getIntent().getStringExtra("loadUrl"));
    }
}
