/*
 * Capacitor host activity that registers the shake and mesh native plugins before super.onCreate,
 * so the bridge created there already knows them.
 */
package com.prilavan.depremizle;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Shake Alert native köprüsü — super çağrısından önce kaydedilir.
        registerPlugin(ShakePlugin.class);
        // Afet modu mesh ağı (BLE).
        registerPlugin(MeshPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
