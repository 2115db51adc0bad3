package com.evvera.trialmaxapp;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The start: the Cordova host, which reads res/xml/config.xml, loads its plugins and the web app.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
