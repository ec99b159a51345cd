package com.pelnora.bossapp;

import static org.junit.Assert.assertEquals;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithBothPluginsFromConfig() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        CordovaWebView appView = (CordovaWebView) field.get(activity);
        Map<String, String> services = new HashMap<>();
        for (PluginEntry entry : appView.getPluginManager().getPluginEntries()) {
            services.put(entry.service, entry.pluginClass);
        }
        assertEquals("uk.co.calrato.cordova.AppVersion", services.get("AppVersion"));
        assertEquals("pelneria.pelneria_2", services.get("pelneria_2"));
        assertEquals("file:///android_asset/www/index.html", appView.getUrl());
    }
}
