package com.prilavan.depremizle;

import static com.prilavan.depremizle.MeshPluginTest.AYSE;
import static com.prilavan.depremizle.MeshPluginTest.OPTIONS;
import static com.prilavan.depremizle.MeshPluginTest.data;
import static com.prilavan.depremizle.MeshPluginTest.running;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSetParameters;
import android.os.BatteryManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** What MeshService puts on air and makes of what it hears, and the rules that its list keeps. */
@RunWith(RobolectricTestRunner.class)
public class MeshServiceTest {
    MeshHost host;

    @Before public void start() throws Exception {
        host = new MeshHost();
        running(host, OPTIONS);
    }

    @After public void stop() {
        host.stopService();
    }

    /** A nearby phone's advertisement in hex: the service UUID, its status packet and its name/note response. */
    static String advertisement(byte[] status, byte[] response) {
        return "020106030310a7" + manufacturerData(0xFFF1, status) + (response == null ? "" : manufacturerData(0xFFF2, response));
    }

    static String phone(int state, int battery, int id, String name, String note) {
        byte[] n = name.getBytes(UTF_8), t = note.getBytes(UTF_8), r = new byte[1 + n.length + t.length];
        r[0] = (byte) n.length;
        System.arraycopy(n, 0, r, 1, n.length);
        System.arraycopy(t, 0, r, 1 + n.length, t.length);
        return advertisement(new byte[] {1, (byte) state, (byte) battery, (byte) (id >> 24), (byte) (id >> 16), (byte) (id >> 8), (byte) id}, r);
    }

    private static String manufacturerData(int id, byte[] data) {
        StringBuilder s = new StringBuilder(String.format("%02xff%02x%02x", data.length + 3, id & 0xFF, id >> 8));
        for (byte b : data) s.append(String.format("%02x", b));
        return s.toString();
    }

    private JSONArray komsular() throws Exception {
        return data(host.call("Mesh", "komsular", "{}")).getJSONArray("liste");
    }

    private long notifications() {
        return host.out.stream().filter(s -> s.startsWith("notification: Yakında") || s.startsWith("notification: ⚠️")).count();
    }

    @Test public void broadcastsTheStatusPacketAndTheNameNoteResponse() throws Exception {
        shadowOf(host.app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 77);
        host.call("Mesh", "guncelle", OPTIONS);
        assertTrue(((AdvertiseData) host.lastOnAir()[1]).getServiceUuids().contains(MeshService.SERVICE_UUID));
        assertArrayEquals(new byte[] {1, 1, 77, 0, 0, 0x12, 0x34}, host.packet(false));
        assertEquals("\u0003AliEvdeyim", new String(host.packet(true), UTF_8));
    }

    @Test public void cutsNameAt14AndNoteAtTheRestOf25BytesOnCharacterBoundaries() throws Exception {
        host.call("Mesh", "guncelle", "{\"durum\":1,\"not\":\"Bacağım kırık\",\"ad\":\"Şükrü Öztürkçü\",\"kimlik\":4660}");
        assertEquals("\rŞükrü ÖztBacağım k", new String(host.packet(true), UTF_8));
    }

    @Test public void scanAddsANewPhoneAndAlerts() throws Exception {
        host.scan(AYSE, -62);
        assertEquals("a1b2c3", komsular().getJSONObject(0).getString("id"));
        assertTrue(host.out.contains("notification: ⚠️ Yakında yardım isteyen var | Ayşe yakınınızda: YARDIM İSTİYOR — Enkazdayım"));
    }

    @Test public void alertsAtMostOnceIn30Seconds() throws Exception {
        host.scan(AYSE, -62);
        host.scan(phone(0, 80, 2, "Can", ""), -70);
        assertEquals(1, notifications());
        ReflectionHelpers.setField(host.service.get(), "sonBildirim", System.currentTimeMillis() - 30_001); // 30 s on
        host.scan(phone(0, 80, 3, "", ""), -70);
        assertEquals(2, notifications());
        assertTrue(host.out.contains("notification: Yakında biri var | Bir cihaz yakınınızda: iyi durumda"));
    }

    @Test public void ignoresShortOtherVersionAndOwnPackets() throws Exception {
        host.scan(advertisement(new byte[] {1, 1, 50, 0, 0, 9}, null), -60);
        host.scan(advertisement(new byte[] {2, 1, 50, 0, 0, 0, 9}, null), -60);
        host.scan(phone(1, 50, 4660, "Ali", ""), -60);
        assertEquals(0, komsular().length());
    }

    @Test public void clampsANameLengthLargerThanThePayload() throws Exception {
        host.scan(advertisement(new byte[] {1, 0, 50, 0, 0, 0, 9}, new byte[] {40, 'C', 'a', 'n'}), -60);
        JSONObject k = komsular().getJSONObject(0);
        assertEquals("Can", k.getString("ad"));
        assertEquals("", k.getString("not"));
    }

    @Test public void keepsTheFirstSeenTimeAndUnknownDistance() throws Exception {
        host.scan(AYSE, 0);
        long first = komsular().getJSONObject(0).getLong("ilkGorulme");
        Thread.sleep(5);
        host.scan(AYSE, -62);
        assertEquals(first, komsular().getJSONObject(0).getLong("ilkGorulme"));
        host.scan(phone(0, 80, 5, "Can", ""), 0);
        assertEquals(-1.0, komsular().getJSONObject(1).getDouble("mesafe"), 0);
    }

    @Test public void ordersByStateThenLastSeenThenSignalKeeps200ListsThe100FirstAndExpiresAfter6Hours() throws Exception {
        for (int id = 1; id <= 200; id++) host.scan(phone(0, 80, id, "", ""), -70);
        host.scan(phone(2, 80, 201, "", ""), -70);
        assertEquals(100, komsular().length());
        assertEquals(0, komsular().getJSONObject(0).getInt("durum"));
        MeshService.temizle();
        Map<String, MeshService.Komsu> map = ReflectionHelpers.getStaticField(MeshService.class, "KOMSULAR");
        long now = System.currentTimeMillis(), old = now - 6L * 60 * 60 * 1000 - 1000;
        for (MeshService.Komsu k : new MeshService.Komsu[] {new MeshService.Komsu("a", "A", "", 0, 80, -50, old, now - 1000),
                new MeshService.Komsu("b", "B", "", 2, 80, -90, old, now - 1000), new MeshService.Komsu("c", "C", "", 0, 80, -80, now, now),
                new MeshService.Komsu("d", "D", "", 0, 80, -40, now, now), new MeshService.Komsu("e", "E", "", 2, 80, -40, old, old)}) map.put(k.id, k);
        JSONArray l = komsular();
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < l.length(); i++) order.append(l.getJSONObject(i).getString("ad"));
        assertEquals("BDCA", order.toString());
        assertFalse(map.containsKey("e"));
    }

    @Test public void reportsAdvertiseFailuresByName() throws Exception {
        host.advertiseError = 7;
        host.call("Mesh", "guncelle", OPTIONS);
        assertEquals("Yayın başlatılamadı: hata 7", data(host.call("Mesh", "durum", "{}")).getString("error"));
    }

    @Test public void stopsWhenBluetoothGoesOffAndComesBackWithIt() throws Exception {
        host.bluetooth(false);
        JSONObject d = data(host.call("Mesh", "durum", "{}"));
        assertFalse(d.getBoolean("advertising"));
        assertFalse(d.getBoolean("scanning"));
        assertEquals("Bluetooth kapalı", d.getString("error"));
        int advertisements = host.onAir.size();
        host.bluetooth(true);
        d = data(host.call("Mesh", "durum", "{}"));
        assertTrue(d.getBoolean("advertising"));
        assertTrue(d.getBoolean("scanning"));
        assertEquals(advertisements + 1, host.onAir.size());
    }

    @Test public void batteryAt15PercentSwitchesToSavingModeAndReadvertises() throws Exception {
        shadowOf(host.app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 15);
        int advertisements = host.onAir.size();
        Thread.sleep(61_000); // the first check comes after a minute
        assertEquals(advertisements, host.onAir.size()); // the timer's thread leaves the advertiser to the main thread
        host.settle();
        AdvertisingSetParameters p = (AdvertisingSetParameters) host.lastOnAir()[0];
        assertEquals(15, host.packet(false)[2]);
        assertEquals(AdvertisingSetParameters.INTERVAL_HIGH, p.getInterval());
        assertEquals(AdvertisingSetParameters.TX_POWER_MEDIUM, p.getTxPowerLevel());
    }

    @Test public void aRestartWithoutIntentBringsBackTheSavedStateOrStops() throws Exception {
        host.service.destroy();
        // The system restarts a sticky service with a null intent, which ServiceController never passes.
        host.service = Robolectric.buildService(MeshService.class).create();
        host.service.get().onStartCommand(null, 0, 1);
        assertTrue(MeshState.running);
        byte[] p = host.packet(false);
        assertArrayEquals(new byte[] {1, 0x12, 0x34}, new byte[] {p[1], p[5], p[6]});
        host.service.destroy();
        host.app.getSharedPreferences("ouno_mesh", 0).edit().clear().commit();
        host.service = Robolectric.buildService(MeshService.class).create();
        host.service.get().onStartCommand(null, 0, 1);
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
        assertFalse(MeshState.running);
    }
}
