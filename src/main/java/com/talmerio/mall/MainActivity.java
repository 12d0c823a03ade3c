/*
 * Lets Cordova's activity set itself up first, since its onCreate reads the config and fills
 * launchUrl, and only then loads that page into the web view.
 */
package com.talmerio.mall;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: Cordova's activity, which loads the launch page from res/xml/config.xml and
 * creates the plugins that it registers.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
