package com.peltarex.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Register the recorder bridge before the WebView spins up.
    registerPlugin(VisitRecorderPlugin.class);
    // The plugin is registered first because super.onCreate builds the bridge that loads plugins.
    super.onCreate(savedInstanceState);
  }
}
