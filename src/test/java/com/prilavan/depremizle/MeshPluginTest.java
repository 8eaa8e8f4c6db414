/*
 * Tests the Mesh plugin's methods as JavaScript calls them, each test on a fresh MeshHost whose
 * constructor resets MeshService's and MeshState's static state. After each test, any service
 * still running is destroyed. The helper running brings the plugin to its running state the way a
 * user would, and data picks an answer's payload. MeshServiceTest reuses running, data, OPTIONS
 * and AYSE, so changing them changes both suites.
 */
package com.prilavan.depremizle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** The jobs that JavaScript calls, through MainActivity's bridge and MeshService run as the system runs it. */
@RunWith(RobolectricTestRunner.class)
public class MeshPluginTest {
    /**
     * kimlik 4660 is 0x1234, which MeshServiceTest expects as the last two bytes of the status
     * packet.
     */
    static final String OPTIONS = "{\"durum\":1,\"not\":\"Evdeyim\",\"ad\":\"Ali\",\"kimlik\":4660}";
    /**
     * State 1, battery 42 and id 0xa1b2c3 are read back by komsularListsNearbyPhonesForTheUi as
     * durum 1, pil 42 and id "a1b2c3".
     */
    static final String AYSE = MeshServiceTest.phone(1, 42, 0xa1b2c3, "Ayşe", "Enkazdayım");
    MeshHost host;

    @Before public void start() {
        host = new MeshHost();
    }

    @After public void stop() {
        // Destroys the service only if the system part of the host still holds one.
        host.stopService();
    }

    /** Bluetooth on, basla with the permission granted, then 1.2 s: basla's answer. */
    static JSONObject running(MeshHost host, String options) throws Exception {
        // basla refuses while Bluetooth is off, so it must be switched on before the call.
        host.bluetooth(true);
        host.call("Mesh", "basla", options);
        host.permission(true);
        // basla answers 1200 ms after the permission; 1300 lets that delayed task come due, as the
        // 1100/200 split below shows.
        host.time(1300);
        // Call ids only grow, so the last call's answer here is basla's; it is null if basla never
        // answered.
        return host.answer();
    }

    static JSONObject data(JSONObject answer) throws Exception {
        return answer.getJSONObject("data");
    }

    @Test public void appRegistersMeshAndShakePlugins() {
        assertNotNull(host.activity.getBridge().getPlugin("Mesh"));
        assertNotNull(host.activity.getBridge().getPlugin("Shake"));
    }

    @Test public void durumChecksSupportPowerAndPermissionLive() throws Exception {
        JSONObject d = data(host.call("Mesh", "durum", "{}"));
        assertTrue(d.getBoolean("supported"));
        assertFalse(d.getBoolean("bluetoothOpen"));
        assertFalse(d.getBoolean("hasPermission"));
        assertFalse(d.getBoolean("running"));
        host.bluetooth(true);
        // Granting straight on the shadow, with no dialog, shows that durum reads the permission
        // afresh on each call instead of remembering the earlier false.
        shadowOf(host.app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE);
        d = data(host.call("Mesh", "durum", "{}"));
        assertTrue(d.getBoolean("bluetoothOpen"));
        assertTrue(d.getBoolean("hasPermission"));
    }

    @Test public void baslaRejectsWithoutBluetoothLe() throws Exception {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        JSONObject a = host.call("Mesh", "basla", OPTIONS);
        assertFalse(a.getBoolean("success"));
        assertEquals("Bu cihaz Bluetooth LE yayınını desteklemiyor.", a.getJSONObject("error").getString("message"));
    }

    @Test public void baslaRejectsWhileBluetoothIsOff() throws Exception {
        assertEquals("BT_OFF", host.call("Mesh", "basla", OPTIONS).getJSONObject("error").getString("code"));
    }

    @Test public void baslaRejectsWhenThePermissionIsDenied() throws Exception {
        host.bluetooth(true);
        // call returns null because basla waits on the permission dialog; its answer only arrives
        // after the user denies.
        assertNull(host.call("Mesh", "basla", OPTIONS));
        host.permission(false);
        assertEquals("NO_PERMISSION", host.answer().getJSONObject("error").getString("code"));
        // A denied permission leaves no service started, so the system part never built one.
        assertNull(host.service);
    }

    @Test public void baslaAsksPermissionStartsTheServiceAndAnswersAfter1200ms() throws Exception {
        host.bluetooth(true);
        host.call("Mesh", "basla", OPTIONS);
        assertTrue(shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0].startsWith("android.permission.BLUETOOTH_"));
        host.permission(true);
        assertNotNull(host.service);
        // 1100 ms plus 200 ms brackets the 1200 ms delay: no answer before it, one after.
        host.time(1100);
        assertNull(host.answer());
        host.time(200);
        JSONObject d = data(host.answer());
        assertTrue(d.getBoolean("running"));
        assertTrue(d.getBoolean("scanning"));
    }

    @Test public void baslaRejectsWhenAdvertisingFails() throws Exception {
        // The host's GATT proxy refuses every advertisement with this code, which basla reports as
        // ADV_FAILED.
        host.advertiseError = AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS;
        JSONObject e = running(host, OPTIONS).getJSONObject("error");
        assertEquals("ADV_FAILED", e.getString("code"));
        assertEquals("Yayın başlatılamadı: yayın yuvası dolu", e.getString("message"));
    }

    @Test public void btAcOpensTheBluetoothScreen() throws Exception {
        assertTrue(host.call("Mesh", "btAc", "{}").getBoolean("success"));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(host.app).getNextStartedActivity().getAction());
    }

    @Test public void guncelleSendsTheNewStateOutWhileRunning() throws Exception {
        running(host, OPTIONS);
        host.call("Mesh", "guncelle", "{\"durum\":2,\"not\":\"Yaralıyım\",\"ad\":\"Ali\",\"kimlik\":4660}");
        host.time(1300);
        assertTrue(data(host.answer()).getBoolean("running"));
        // Byte 1 of the status packet carries durum, here the new value 2.
        assertEquals(2, host.packet(false)[1]);
        // The scan response holds the name-length byte, the name and then the note, so the note is
        // its tail.
        assertTrue(new String(host.packet(true), java.nio.charset.StandardCharsets.UTF_8).endsWith("Yaralıyım"));
    }

    @Test public void guncelleDoesNothingWhenNotRunning() throws Exception {
        assertTrue(host.call("Mesh", "guncelle", "{\"durum\":2}").getBoolean("success"));
        // guncelle while stopped starts no service and puts nothing on air.
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(host.onAir.isEmpty());
    }

    @Test public void durStopsTheServiceAndClearsTheList() throws Exception {
        running(host, OPTIONS);
        host.scan(AYSE, -62);
        assertFalse(data(host.call("Mesh", "dur", "{}")).getBoolean("running"));
        // dur stops the service, and the host's system step destroys it within the same call.
        assertNull(host.service);
        JSONObject d = data(host.call("Mesh", "durum", "{}"));
        assertFalse(d.getBoolean("running"));
        assertFalse(d.getBoolean("advertising"));
        // The neighbour heard before dur is gone from komsular.
        assertEquals(0, data(host.call("Mesh", "komsular", "{}")).getJSONArray("liste").length());
    }

    @Test public void komsularListsNearbyPhonesForTheUi() throws Exception {
        running(host, OPTIONS);
        host.scan(AYSE, -62);
        JSONObject d = data(host.call("Mesh", "komsular", "{}"));
        assertTrue(d.getBoolean("running"));
        JSONArray l = d.getJSONArray("liste");
        assertEquals(1, l.length());
        JSONObject k = l.getJSONObject(0);
        assertEquals("a1b2c3", k.getString("id"));
        assertEquals("Ayşe", k.getString("ad"));
        assertEquals("Enkazdayım", k.getString("not"));
        assertEquals(1, k.getInt("durum"));
        assertEquals(42, k.getInt("pil"));
        assertEquals(-62, k.getInt("rssi"));
        assertEquals(1.4, k.getDouble("mesafe"), 0);
        // scan settles without moving the clock, so no second has passed since Ayşe was heard.
        assertEquals(0, k.getInt("saniyeOnce"));
    }
}
