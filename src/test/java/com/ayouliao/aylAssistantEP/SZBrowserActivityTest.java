package com.ayouliao.aylAssistantEP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Window;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SZBrowserActivityTest {
    /** openBrowserWithUrl's intents: an "eshop" page gets the app's www prefix, another URL loads as given. */
    @Test
    public void openBrowserWithUrlLoadsThePageUnderItsTitle() throws Exception {
        String[][] cases = {
                {"file:///android_asset/www/eshop/index.html#/goods", "Shop"},
                {"https://example.com/help.html", "Help"}};
        for (String[] c : cases) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), SZBrowserActivity.class)
                    .putExtra("loadUrl", c[0]).putExtra("pageTitleStr", c[1]);
            SZBrowserActivity browser = Robolectric.buildActivity(SZBrowserActivity.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            Field field = CordovaActivity.class.getDeclaredField("appView");
            field.setAccessible(true);
            assertEquals(c[0], ((CordovaWebView) field.get(browser)).getUrl());
            assertEquals(c[1], browser.getTitle());
            assertFalse(browser.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        }
    }
}
