/*
 * Runs a started foreground service that makes the device visible to nearby phones over Bluetooth
 * LE and keeps a list of the phones it hears. Each start reads status, note, name and id from the
 * intent extras (or, on a restart without an intent, from shared preferences) and rebuilds the
 * advertisement: a 7-byte status packet in the main payload, plus name and note in the scan
 * response. Scan results carrying the same service UUID are decoded in isle into a static
 * neighbour map, which the static komsularJson and temizle read and clear without needing the
 * service instance. Live flags and the last error go to MeshState. A Bluetooth state receiver
 * rebuilds advertising and scanning after Bluetooth is turned back on, and a timer restarts
 * advertising when the battery level changes.
 */
package com.prilavan.depremizle;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bluetooth LE üzerinden mesh iletişimi.
 *
 * Kendi durumunu yayınlar (BLE advertising) ve çevredeki diğer cihazların
 * yayınlarını dinler (BLE scanning). İnternet, GPS ve Wi-Fi gerektirmez.
 *
 * Yayınlanan bilgi: kısa kimlik, durum, pil ve isteğe bağlı kısa ad/not.
 *
 * Paket formatı (7 bayt üretici verisi):
 *   [0]      sürüm (şu an 1) — eski/yeni uyumsuzluğu için
 *   [1]      durum: 0 = iyiyim, 1 = yardım gerekiyor, 2 = ACİL
 *   [2]      pil yüzdesi (0-100)
 *   [3..6]   yerel kimlik
 */
public class MeshService extends Service {

    private static final String TAG = "OunoMesh";
    /**
     * Written to byte 0 of every status packet; isle drops any packet whose byte 0 differs, so
     * changing this value makes devices with the old and new value ignore each other.
     */
    private static final byte PROTO = 1;

    // Uygulamaya özgü 128-bit servis kimliği; tarama yalnızca bunu arar.
    public static final ParcelUuid SERVICE_UUID =
            ParcelUuid.fromString("0000ou10-0000-1000-8000-00805f9b34fb".replace("ou10", "a710"));
    // Durum paketinin üretici kimliği; ad/not yanıt paketi bir sonrakini kullanır.
    private static final int MANUFACTURER_ID = 0xFFF1;

    private static final String CH = "ouno_mesh";
    /**
     * A fixed id, so each startForeground call on a repeated start replaces the same ongoing
     * notification instead of adding another.
     */
    private static final int NOTIF_ID = 4301;
    private static final String PREFS = "ouno_mesh";

    // Yayınlanan bilgi (servis kalıcı olsa da güncellenebilsin diye kopya)
    private int durum = 0;          // 0 iyi, 1 yardım, 2 acil
    private String not = "";        // kısa, insan okunur not
    private String ad = "";         // takma ad, en fazla 14 bayt, atlanabilir
    /**
     * Packed big-endian into bytes 3..6 of the status packet and compared with incoming ids to
     * skip this device's own packets; on a restart, 0 together with an empty name counts as having
     * no saved settings.
     */
    private int kimlik = 0;         // yayınlanan yerel kimlik

    // Bulunan cihazlar: kimlik -> bilgi
    public static final class Komsu {
        /**
         * An immutable snapshot; isle builds a new one for every received packet and replaces the
         * map entry, carrying over ilkGorulme and, when no scan response came with the packet, the
         * previous ad and not.
         */
        public final String id;
        public final String ad;
        public final String not;
        public final int durum;
        public final int pil;
        public final int rssi;
        public final long ilkGorulme;
        public final long sonGorulme;
        Komsu(String id, String ad, String not, int durum, int pil, int rssi,
              long ilkGorulme, long sonGorulme) {
            this.id = id; this.ad = ad; this.not = not; this.durum = durum;
            this.pil = pil; this.rssi = rssi;
            this.ilkGorulme = ilkGorulme; this.sonGorulme = sonGorulme;
        }
    }
    /**
     * Static, so it outlives a single service instance and is shared with the static komsularJson
     * and temizle; the concurrent map lets scan callbacks write while komsularJson works on a copy
     * of the values.
     */
    private static final Map<String, Komsu> KOMSULAR = new ConcurrentHashMap<>();

    private BluetoothLeAdvertiser advertiser;
    private BluetoothLeScanner scanner;
    private AdvertiseCallback advCb;
    private ScanCallback scanCb;
    private Timer pilZamanlayici;
    /**
     * Changed only inside the battery timer's main-thread runnable, and read by yayiniBaslat to
     * choose the advertising mode and transmit power.
     */
    private boolean tasarrufModu = false; // pil <=%15 ise düşük-enerjili moda geç

    /**
     * Channels are created before onStartCommand calls startForeground. The advertiser or scanner
     * can stay null when there is no adapter or Bluetooth is off; the start methods then only log
     * until yenidenKur fetches them again.
     */
    @Override public void onCreate() {
        super.onCreate();
        kanalOlustur();
        BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter a = bm != null ? bm.getAdapter() : null;
        if (a != null) {
            advertiser = a.getBluetoothLeAdvertiser();
            scanner = a.getBluetoothLeScanner();
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Sistem servisi öldürüp yeniden başlattığında intent verilmeyebilir.
        // O zaman son kaydedilen durum geçerli olmalı.
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (intent != null) {
            // A missing extra falls back to the current value, so a start intent can change only
            // some fields; note and name are replaced only when present, and id only when the key
            // exists.
            durum = intent.getIntExtra(EXTRA_STATE, durum);
            if (intent.getStringExtra(EXTRA_NOTE) != null) not = intent.getStringExtra(EXTRA_NOTE);
            if (intent.getStringExtra(EXTRA_NAME) != null) ad = intent.getStringExtra(EXTRA_NAME);
            if (intent.hasExtra(EXTRA_ID)) kimlik = intent.getIntExtra(EXTRA_ID, kimlik);
            // commit writes synchronously, so the values are stored before advertising starts and
            // the null-intent branch below can restore them after the system restarts the service.
            sp.edit().putInt("durum", durum).putString("not", not).putString("ad", ad).putInt("kimlik", kimlik).commit();
        } else {
            durum = sp.getInt("durum", 0);
            not = sp.getString("not", "");
            ad = sp.getString("ad", "");
            kimlik = sp.getInt("kimlik", 0);
            // Kayıtlı ayar yoksa (kimlik 0 ve ad yok) servisi çalışır bırakma; temiz dur.
            if (kimlik == 0 && ad.isEmpty()) {
                Log.w(TAG, "yeniden başlatmada ayar yok; servis durduruluyor");
                MeshState.running = false;
                stopSelf();
                return START_NOT_STICKY;
            }
            Log.i(TAG, "yeniden başlatıldı, kayıtlı durum: " + durum);
        }
        try {
            // Any exception from startForeground ends the service with START_NOT_STICKY, so the
            // system does not restart it.
            startForeground(NOTIF_ID, bildirim());
        } catch (Exception e) {
            // Çökmek yerine temiz dur.
            Log.w(TAG, "ön plan servisi başlatılamadı: " + e.getMessage());
            MeshState.running = false;
            stopSelf();
            return START_NOT_STICKY;
        }
        // The receiver and timer guard themselves and are set up once. Advertising is rebuilt on
        // every start so a new status or name is broadcast, while scanning starts only when no
        // scan callback exists, so repeated starts leave a running scan alone.
        btAliciKaydet();
        yayiniBaslat();
        if (scanCb == null) taramayiBaslat();
        pilTakibiBaslat();
        // Only marks the service alive; MeshState.advertising and scanning are set separately when
        // advertising and scanning actually start.
        MeshState.running = true;
        return START_STICKY; // sistem öldürse de yeniden başlat
    }

    private BroadcastReceiver btAlici;

    /**
     * Bluetooth kapanınca yayın/tarama durur. Bluetooth yeniden açıldığında
     * otomatik olarak yeniden kurmak gerek.
     */
    private void btAliciKaydet() {
        // onStartCommand runs on every start, and this guard keeps a second receiver from being
        // registered.
        if (btAlici != null) return;
        btAlici = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                // This is BluetoothAdapter.EXTRA_STATE, not the service's own key; the -1 default
                // and the intermediate turning-on/off states match neither branch and are ignored.
                int st = i.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (st == BluetoothAdapter.STATE_ON) {
                    Log.i(TAG, "Bluetooth açıldı, yayın yeniden kuruluyor");
                    yenidenKur();
                } else if (st == BluetoothAdapter.STATE_OFF) {
                    Log.w(TAG, "Bluetooth kapandı");
                    // Only the flags change here; the old advertiser, scanner and callbacks are
                    // kept until STATE_ON makes yenidenKur replace them.
                    MeshState.advertising = false;
                    MeshState.scanning = false;
                    MeshState.lastError = "Bluetooth kapalı";
                }
            }
        };
        registerReceiver(btAlici, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    private void yenidenKur() {
        // Bluetooth yeniden açılınca yayıncı/tarayıcı nesnelerini yeniden al ve
        // eski işleyicileri sıfırlayarak yayını ve taramayı baştan kur.
        BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter a = bm != null ? bm.getAdapter() : null;
        if (a == null || !a.isEnabled()) return;
        advertiser = a.getBluetoothLeAdvertiser();
        scanner = a.getBluetoothLeScanner();
        // Callbacks are nulled instead of stopped, so the stop calls inside yayiniBaslat and
        // taramayiBaslat skip the freshly fetched advertiser and scanner.
        advCb = null;
        scanCb = null;
        yayiniBaslat();
        taramayiBaslat();
    }

    // ---- Pil takibi: birkaç dakikada bir durumu kontrol et ----
    private void pilTakibiBaslat() {
        // Guards against a second timer when onStartCommand runs again.
        if (pilZamanlayici != null) return;
        // Daemon thread, so the timer alone does not keep the process alive; the first check runs
        // after one minute, then every five minutes.
        pilZamanlayici = new Timer(true);
        pilZamanlayici.scheduleAtFixedRate(new TimerTask() {
            @Override public void run() {
                int p = pilYuzdesi();
                // pilYuzdesi returns 0 when the level cannot be read, so p > 0 keeps an unreadable
                // level from switching on power saving; 15 counts as critical, 16 does not.
                boolean kritik = (p > 0 && p <= 15);
                // The advertisement is changed on the main thread alone, like everywhere else, and
                // not at all once the service is destroyed.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (pilZamanlayici == null) return;
                    // Advertising restarts only on a change, for example from 80 to 79 percent,
                    // because the battery byte is baked into the packet when it is built.
                    if (p != sonPil || kritik != tasarrufModu) {
                        sonPil = p;
                        tasarrufModu = kritik;
                        yayiniBaslat(); // pil değişti, paketi ve modu güncelle
                    }
                });
            }
        }, 60_000, 300_000);
    }
    /**
     * Starts at -1, outside the 0..100 range pilYuzdesi returns, so the first timer tick always
     * restarts advertising.
     */
    private int sonPil = -1;

    // ---- Yayın ----
    private void yayiniBaslat() {
        if (advertiser == null) { Log.w(TAG, "BLE yayını desteklenmiyor"); return; }
        // Each start uses a new AdvertiseCallback, and stopping needs the old callback object, so
        // the previous advertisement is stopped first.
        yayiniDurdur();
        // Pil %15'in altındaysa düşük güçlü moda geçerek yayını uzat.
        AdvertiseSettings ayar = new AdvertiseSettings.Builder()
                .setAdvertiseMode(tasarrufModu
                        ? AdvertiseSettings.ADVERTISE_MODE_LOW_POWER
                        : AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .setTxPowerLevel(tasarrufModu
                        ? AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM
                        : AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(false)
                .setTimeout(0)
                .build();
        // Ana paket: servis UUID'si ve durum paketi (üretici verisi).
        // Cihaz adı ve TX gücü eklenmez.
        AdvertiseData veri = new AdvertiseData.Builder()
                .addServiceUuid(SERVICE_UUID)
                .addManufacturerData(MANUFACTURER_ID, paket())
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .build();
        // Tarama yanıtı: kısa ad ve not.
        AdvertiseData yanit = new AdvertiseData.Builder()
                .addManufacturerData(MANUFACTURER_ID + 1, adVeNot())
                .setIncludeDeviceName(false)
                .build();
        // The callback reports the outcome asynchronously; MeshState.advertising becomes true only
        // here, not when startAdvertising returns.
        advCb = new AdvertiseCallback() {
            @Override public void onStartSuccess(AdvertiseSettings s) {
                Log.i(TAG, "yayın açık");
                MeshState.advertising = true;
                MeshState.lastError = null;
            }
            @Override public void onStartFailure(int errorCode) {
                // Indexed by AdvertiseCallback's ADVERTISE_FAILED_* codes 1..5; index 0 is never
                // used because of the range check below.
                String[] hatalar = {"", "veri çok büyük", "yayın yuvası dolu",
                        "zaten başlatılmış", "iç hata", "cihaz desteklemiyor"};
                // Codes outside 1..5 are shown as "hata N" rather than indexing outside the array.
                String m = (errorCode > 0 && errorCode < hatalar.length) ? hatalar[errorCode] : ("hata " + errorCode);
                Log.w(TAG, "yayın başlatılamadı: " + m);
                MeshState.advertising = false;
                MeshState.lastError = "Yayın başlatılamadı: " + m;
            }
        };
        // Exceptions thrown by the call itself, rather than reported through onStartFailure, are
        // logged and copied into lastError.
        try { advertiser.startAdvertising(ayar, veri, yanit, advCb); }
        catch (Exception e) { Log.w(TAG, "yayın istisnası: " + e.getMessage()); MeshState.lastError = String.valueOf(e.getMessage()); }
    }

    // Yanıt paketi: [ad uzunluğu(1)] [ad (en fazla 14 bayt)] [not]; ad ve not birlikte en fazla 25 bayt.
    private byte[] adVeNot() {
        // The name gets up to 14 bytes and the note gets what is left of 25; for example, a
        // 10-byte name leaves 15 for the note. With the length byte and the 4 bytes of field
        // header and company id, the scan-response field stays at most 30 bytes.
        byte[] adB = utf8Kirp(ad, 14);
        byte[] notB = utf8Kirp(not, 25 - adB.length);
        byte[] p = new byte[1 + adB.length + notB.length];
        // The length byte lets isle split name from note; it is 0 when the name is empty.
        p[0] = (byte) adB.length;
        System.arraycopy(adB, 0, p, 1, adB.length);
        System.arraycopy(notB, 0, p, 1 + adB.length, notB.length);
        return p;
    }

    private static byte[] utf8Kirp(String s, int enFazla) {
        // Null, empty or a non-positive limit all give an empty array, which adVeNot turns into a
        // zero-length part.
        if (s == null || s.isEmpty() || enFazla <= 0) return new byte[0];
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        if (b.length <= enFazla) return b;
        int son = enFazla;
        while (son > 0 && (b[son] & 0xC0) == 0x80) son--; // çok baytlı karakteri bölme
        byte[] k = new byte[son];
        System.arraycopy(b, 0, k, 0, son);
        return k;
    }

    // Ana yayın paketi: [proto(1)] [durum(1)] [pil(1)] [kısa kimlik(4)] = 7 bayt.
    private byte[] paket() {
        byte[] p = new byte[7];
        p[0] = PROTO;
        p[1] = (byte) durum;
        // Read when the packet is built, so the advertised battery only changes when the timer
        // restarts advertising.
        p[2] = (byte) pilYuzdesi();
        // Big-endian; kimlik 0x12345678 becomes bytes 12 34 56 78, which isle reassembles in the
        // same order.
        p[3] = (byte) (kimlik >> 24);
        p[4] = (byte) (kimlik >> 16);
        p[5] = (byte) (kimlik >> 8);
        p[6] = (byte) (kimlik);
        return p;
    }

    private void yayiniDurdur() {
        // The flag is cleared only when there was a callback to stop.
        if (advertiser != null && advCb != null) {
            try { advertiser.stopAdvertising(advCb); } catch (Exception ignored) {}
            advCb = null; MeshState.advertising = false;
        }
    }

    // ---- Tarama ----
    private void taramayiBaslat() {
        if (scanner == null) { Log.w(TAG, "BLE taraması desteklenmiyor"); return; }
        taramayiDurdur();
        List<ScanFilter> filtre = new ArrayList<>();
        // Only advertisements carrying this service UUID reach isle, so unrelated BLE devices are
        // filtered out by the scanner.
        filtre.add(new ScanFilter.Builder().setServiceUuid(SERVICE_UUID).build());
        ScanSettings ayar = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .build();
        scanCb = new ScanCallback() {
            @Override public void onScanResult(int type, ScanResult r) { isle(r); }
            @Override public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult r : results) isle(r);
            }
            @Override public void onScanFailed(int errorCode) {
                Log.w(TAG, "tarama başlatılamadı, hata " + errorCode);
                MeshState.lastError = "tarama hatası " + errorCode;
            }
        };
        // The scanning flag is set as soon as the call returns; later failures arrive in
        // onScanFailed, which records only lastError.
        try { scanner.startScan(filtre, ayar, scanCb); MeshState.scanning = true; }
        catch (Exception e) { Log.w(TAG, "tarama istisnası: " + e.getMessage()); MeshState.lastError = String.valueOf(e.getMessage()); }
    }

    private void isle(ScanResult r) {
        try {
            if (r.getScanRecord() == null) return;
            byte[] p = r.getScanRecord().getManufacturerSpecificData(MANUFACTURER_ID);
            // Longer packets are accepted and their extra bytes are ignored; shorter ones or a
            // different byte 0 are dropped.
            if (p == null || p.length < 7 || p[0] != PROTO) return; // eski/başkası
            // Kendi yayınımızı alma.
            int id = ((p[3] & 0xFF) << 24) | ((p[4] & 0xFF) << 16) | ((p[5] & 0xFF) << 8) | (p[6] & 0xFF);
            if (id == kimlik) return;

            // The key is the hex form without leading zeros (0x00ab12cd gives "ab12cd"); negative
            // ids give 8 digits of their two's-complement value.
            String anahtar = Integer.toHexString(id);
            Komsu eski = KOMSULAR.get(anahtar);

            // Ad/not yanıt sinyalindedir; gelmemişse varsa öncekini koru, yoksa boş.
            String yeniAd = eski != null ? eski.ad : "";
            String yeniNot = eski != null ? eski.not : "";
            byte[] q = r.getScanRecord().getManufacturerSpecificData(MANUFACTURER_ID + 1);
            if (q != null && q.length >= 1) {
                // The name length is clamped to the bytes actually present; for q = [5, 'A', 'l',
                // 'i'], adLen is 3 and the note is empty, so a bad length byte cannot read past
                // the array.
                int adLen = Math.max(0, Math.min(q[0] & 0xFF, q.length - 1));
                yeniAd = new String(q, 1, adLen, StandardCharsets.UTF_8);
                int notLen = q.length - 1 - adLen;
                yeniNot = notLen > 0 ? new String(q, 1 + adLen, notLen, StandardCharsets.UTF_8) : "";
            }

            long simdi = System.currentTimeMillis();
            // Status and battery are read unsigned, so they fall in 0..255 and are not checked
            // against the 0..2 and 0..100 ranges the sender uses.
            Komsu k = new Komsu(anahtar, yeniAd, yeniNot, p[1] & 0xFF, p[2] & 0xFF, r.getRssi(),
                    eski != null ? eski.ilkGorulme : simdi, simdi);
            // Aşırı şişmeyi önle: en fazla 200 cihaz tutulur.
            if (eski == null && KOMSULAR.size() >= 200) return;
            KOMSULAR.put(anahtar, k);

            // Yeni cihaz, 30 sn bekleme süresi geçtiyse bildir (sürekli çalmasın).
            if (eski == null && simdi - sonBildirim > 30_000) {
                sonBildirim = simdi;
                yeniKomsuBildir(k);
            }
        } catch (Exception e) {
            // A record that fails to decode is logged and dropped; the scan keeps running.
            Log.w(TAG, "kayıt çözümlenemedi: " + e.getMessage());
        }
    }
    private long sonBildirim = 0;

    private void taramayiDurdur() {
        if (scanner != null && scanCb != null) {
            try { scanner.stopScan(scanCb); } catch (Exception ignored) {}
            scanCb = null; MeshState.scanning = false;
        }
    }

    // ---- Arayüz için dışa açık yardımcılar ----

    /** Bulunan cihazları JSON listesi olarak döner (arayüzün göstereceği). */
    public static String komsularJson() {
        long simdi = System.currentTimeMillis();
        // 6 saattir görünmeyenleri sil
        List<Komsu> liste = new ArrayList<>(KOMSULAR.values());
        Iterator<Komsu> it = liste.iterator();
        while (it.hasNext()) {
            Komsu x = it.next();
            // Six hours is 21,600,000 ms since the device was last seen.
            if (simdi - x.sonGorulme > 6L * 60 * 60 * 1000) {
                KOMSULAR.remove(x.id);
                it.remove();
            }
        }
        Collections.sort(liste, (a, b) -> {
            // Higher status comes first (2, 1, 0), then the most recently seen, then the stronger
            // signal; -40 dBm sorts before -80.
            if (a.durum != b.durum) return Integer.compare(b.durum, a.durum); // acil önce
            if (a.sonGorulme != b.sonGorulme) return Long.compare(b.sonGorulme, a.sonGorulme);
            return Integer.compare(b.rssi, a.rssi);
        });
        // The cut to 100 happens after sorting, so emergencies and fresh entries are kept even
        // though the map can hold 200.
        if (liste.size() > 100) liste = liste.subList(0, 100); // 100den fazlasını gösterme
        JSONArray arr = new JSONArray();
        for (Komsu k : liste) {
            try {
                JSONObject o = new JSONObject();
                o.put("id", k.id);
                o.put("ad", k.ad == null ? "" : k.ad);
                o.put("durum", k.durum);
                o.put("pil", k.pil);
                o.put("rssi", k.rssi);
                o.put("not", k.not == null ? "" : k.not);
                // sinyale dayalı KABA mesafe; metre değil, sadece "yakın/uzak" fikri
                o.put("mesafe", Math.round(mesafeTahmini(k.rssi) * 10) / 10.0);
                // Whole seconds, truncated toward zero.
                o.put("saniyeOnce", (simdi - k.sonGorulme) / 1000);
                o.put("ilkGorulme", k.ilkGorulme);
                arr.put(o);
            } catch (Exception ignored) {}
        }
        return arr.toString();
    }

    /** RSSI'dan hesaplanmış kaba sinyal-mesafesi (yakın/uzak fikri, metre değil). */
    private static double mesafeTahmini(int rssi) {
        // referans: 1 metrede tipik RSSI -59 dBm
        int txPower = -59;
        // An RSSI of 0 is treated as no reading and returns -1.0; it also avoids a 0 ratio below.
        if (rssi == 0) return -1.0;
        // For rssi -59 the ratio is 1.0, so the second branch gives 0.89976 + 0.111 = 1.01076. For
        // -30 the ratio is about 0.508, and its tenth power (about 0.0012) shows as 0.0. For -80
        // the ratio is about 1.356, giving about 9.5.
        double oran = rssi * 1.0 / txPower;
        return oran < 1.0 ? Math.pow(oran, 10) : 0.89976 * Math.pow(oran, 7.7095) + 0.111;
    }

    /** Bilinen tüm cihazları sil. */
    public static void temizle() {
        // Cleared devices reappear as they are heard again, and each then counts as new, so it can
        // trigger an alert.
        KOMSULAR.clear();
    }

    // ---- Yardımcılar ----
    private int pilYuzdesi() {
        try {
            BatteryManager bm = (BatteryManager) getSystemService(BATTERY_SERVICE);
            if (bm != null) {
                // The value is clamped to 0..100 so it fits the packet's battery byte; an
                // exception or missing manager yields 0.
                int y = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                return Math.max(0, Math.min(100, y));
            }
        } catch (Exception ignored) {}
        return 0;
    }

    private void kanalOlustur() {
        // Channels exist only on Android O and later; older versions set sound and vibration on
        // each notification in yeniKomsuBildir instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Servisin kendi kanalı: sessiz/kalıcı (yayın aktif olduğunu gösterir).
        NotificationChannel ch = new NotificationChannel(
                CH, "Afet ağı durumu", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Yayının açık olduğunu gösteren kalıcı bildirim.");
        nm.createNotificationChannel(ch);

        // "Yakında biri bulundu" için AYRI, yüksek öncelikli kanal (yeni cihaz bulununca).
        NotificationChannel ch2 = new NotificationChannel(
                CH_BULUNDU, "Yakında biri bulundu",
                NotificationManager.IMPORTANCE_HIGH);
        ch2.setDescription("Afet ağında yeni bir cihaz duyulduğunda uyarır.");
        ch2.enableVibration(true);
        ch2.setVibrationPattern(new long[]{0, 300, 150, 300});
        AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        Uri ses = RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_ALARM);
        // Sound is set only when the system has a default alarm URI; otherwise the channel uses
        // its default.
        if (ses != null) ch2.setSound(ses, aa);
        ch2.setBypassDnd(true);
        nm.createNotificationChannel(ch2);
    }
    private static final String CH_BULUNDU = "ouno_mesh_bulundu";

    private Notification bildirim() {
        String[] durumlar = {"İyiyim", "Yardım gerekiyor", "ACİL — ağır durumda"};
        // A status outside 0..2 shows an empty label instead of throwing.
        String d = (durum >= 0 && durum < durumlar.length) ? durumlar[durum] : "";
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CH) : new Notification.Builder(this);
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions. Request code 1
        // here and 2 in uygulamaAc keep the two PendingIntents distinct, even though their intents
        // are equal.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        flags |= PendingIntent.FLAG_IMMUTABLE;
        return b.setContentTitle("Afet iletişim ağı açık")
                .setContentText("Durum: " + d + " — çevreye sinyal yayınlanıyor")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentIntent(PendingIntent.getActivity(this, 1, i, flags))
                .setOngoing(true)
                .build();
    }

    /**
     * Yeni bir cihaz bulunduğunda yüksek öncelikli, sesli ve titreşimli
     * bildirim gösterir.
     */
    private void yeniKomsuBildir(Komsu k) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        String kim = (k.ad != null && !k.ad.isEmpty()) ? k.ad : "Bir cihaz";
        String[] durumlar = {"iyi durumda", "YARDIM İSTİYOR", "ACİL — AĞIR DURUMDA"};
        String d = (k.durum >= 0 && k.durum < durumlar.length) ? durumlar[k.durum] : "";
        String metin = kim + " yakınınızda: " + d
                + (k.not != null && !k.not.isEmpty() ? " — " + k.not : "");
        Notification.Builder b;
        // On O and later, sound, vibration and priority come from the CH_BULUNDU channel; the else
        // branch sets them on the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = new Notification.Builder(this, CH_BULUNDU);
        } else {
            b = new Notification.Builder(this)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setVibrate(new long[]{0, 300, 150, 300});
            Uri s = RingtoneManager.getDefaultUri(
                    RingtoneManager.TYPE_ALARM);
            if (s != null) b.setSound(s, android.media.AudioManager.STREAM_ALARM);
        }
        // The id comes from the clock modulo 90000, so successive alerts usually differ and stack
        // instead of replacing each other. Two alerts exactly a multiple of 90 s apart would share
        // an id.
        nm.notify((int) (System.currentTimeMillis() % 90000), b
                .setContentTitle(k.durum > 0 ? "⚠️ Yakında yardım isteyen var" : "Yakında biri var")
                .setContentText(metin)
                .setStyle(new Notification.BigTextStyle().bigText(metin))
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentIntent(uygulamaAc())
                .setCategory(Notification.CATEGORY_ALARM)
                .setAutoCancel(true)
                .build());
    }

    private PendingIntent uygulamaAc() {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(this, 2, i, flags);
    }

    @Override public void onDestroy() {
        // The timer is cancelled and nulled, so a battery runnable already posted to the main
        // thread returns at its null check and does not restart advertising. The static neighbour
        // map is not cleared.
        yayiniDurdur(); taramayiDurdur();
        if (pilZamanlayici != null) { pilZamanlayici.cancel(); pilZamanlayici = null; }
        if (btAlici != null) {
            try { unregisterReceiver(btAlici); } catch (Exception ignored) {}
            btAlici = null;
        }
        MeshState.running = false;
        super.onDestroy();
    }

    /**
     * Used only as a started service; null means binding is not offered.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Keys read in onStartCommand: state and id as ints, note and name as strings.
     */
    public static final String EXTRA_STATE = "state";
    public static final String EXTRA_NOTE = "note";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_ID = "id";
}
