/*
 * Gives the JavaScript side a Mesh plugin that checks BLE support, adapter power and permissions,
 * then starts, updates, stops or queries the foreground MeshService. Status is read from static
 * MeshState fields, not from the service object. A start request goes from basla, through a
 * permission request and izinSonucu if needed, to calistir. calistir launches the service with the
 * call's options and answers after a 1.2-second wait. The bekleyen field carries the pending start
 * call across the permission round-trip.
 */
package com.prilavan.depremizle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONArray;

// Afet ağı köprüsü: JS tarafından MeshService'i başlatır/durdurur.
@CapacitorPlugin(
    name = "Mesh",
    permissions = {
        @Permission(alias = "ble", strings = {
            android.Manifest.permission.BLUETOOTH_SCAN,
            android.Manifest.permission.BLUETOOTH_ADVERTISE,
            android.Manifest.permission.BLUETOOTH_CONNECT
        }),
        // API 31 altı: BLE için konum izni gerekir.
        @Permission(alias = "bleEski", strings = { android.Manifest.permission.ACCESS_FINE_LOCATION })
    }
)
public class MeshPlugin extends Plugin {

    // Start call held while the permission dialog is open, for use when izinSonucu receives no
    // call. It is cleared on every exit path of izinSonucu and calistir.
    private PluginCall bekleyen;

    @PluginMethod
    public void durum(PluginCall call) {
        // Mixes cached MeshState values with live checks of adapter support, adapter power and
        // granted permissions, so it still answers if the service never ran.
        JSObject r = new JSObject();
        r.put("running", MeshState.running);
        r.put("advertising", MeshState.advertising);
        r.put("scanning", MeshState.scanning);
        r.put("error", MeshState.lastError);
        r.put("supported", desteklenirMi());
        r.put("bluetoothOpen", btAcikMi());
        r.put("hasPermission", izinVarMi());
        call.resolve(r);
    }

    private boolean desteklenirMi() {
        BluetoothManager bm = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing Bluetooth system service or adapter gives false instead of throwing.
        BluetoothAdapter a = bm != null ? bm.getAdapter() : null;
        return a != null && a.getBluetoothLeAdvertiser() != null;
    }

    private boolean btAcikMi() {
        BluetoothManager bm = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter a = bm != null ? bm.getAdapter() : null;
        return a != null && a.isEnabled();
    }

    private boolean izinVarMi() {
        // On API 31+ only scan and advertise are checked, even though the ble alias also requests
        // connect. Older releases need fine location for BLE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ok(android.Manifest.permission.BLUETOOTH_SCAN)
                && ok(android.Manifest.permission.BLUETOOTH_ADVERTISE);
        }
        return ok(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private boolean ok(String izin) {
        return ContextCompat.checkSelfPermission(getContext(), izin)
            == PackageManager.PERMISSION_GRANTED;
    }

    @PluginMethod
    public void basla(PluginCall call) {
        // Checks run in the order support, power, permission, so a rejection names the first
        // missing prerequisite. Only the permission case defers instead of failing.
        if (!desteklenirMi()) {
            call.reject("Bu cihaz Bluetooth LE yayınını desteklemiyor.");
            return;
        }
        if (!btAcikMi()) {
            call.reject("Bluetooth kapalı. Lütfen açıp yeniden deneyin.", "BT_OFF");
            return;
        }
        if (!izinVarMi()) {
            // The call is kept both here and by the bridge, so it survives until the permission
            // callback resolves or rejects it.
            bekleyen = call;
            bridge.saveCall(call);
            requestPermissionForAlias(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "ble" : "bleEski", call, "izinSonucu");
            return;
        }
        calistir(call);
    }

    @PermissionCallback
    private void izinSonucu(PluginCall call) {
        // Falls back to the stored call when the callback gets none. With neither, there is
        // nothing to answer.
        PluginCall c = call != null ? call : bekleyen;
        if (c == null) return;
        // Permission is checked again, so a partial grant (for example scan granted and advertise
        // denied) still rejects with NO_PERMISSION.
        if (!izinVarMi()) {
            bekleyen = null;
            c.reject("Bluetooth izni verilmedi; afet ağı çalışamaz.", "NO_PERMISSION");
            return;
        }
        calistir(c);
    }

    private void calistir(PluginCall call) {
        Intent i = new Intent(getContext(), MeshService.class);
        // Missing JS options default to 0 or the empty string, and those defaults are sent to the
        // service.
        i.putExtra(MeshService.EXTRA_STATE, call.getInt("durum", 0));
        i.putExtra(MeshService.EXTRA_NOTE, call.getString("not", ""));
        i.putExtra(MeshService.EXTRA_NAME, call.getString("ad", ""));
        i.putExtra(MeshService.EXTRA_ID, call.getInt("kimlik", 0));
        try {
            ContextCompat.startForegroundService(getContext(), i);
        } catch (IllegalStateException | SecurityException e) {
            // Ön plan servisi başlatılamazsa çökme yerine okunaklı hata döndür.
            bekleyen = null;
            call.reject("Servis arka plandan başlatılamadı.", "FGS_BLOCKED", e);
            return;
        }
        // Yayın/tarama başlasın diye kısa bir pencere bekleyip güncel durumu ver.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            JSObject r = new JSObject();
            // running here reports advertising, not MeshState.running, so a service that runs
            // without advertising reads as not running.
            r.put("running", MeshState.advertising);
            r.put("scanning", MeshState.scanning);
            r.put("error", MeshState.lastError);
            // Yayın başlamadıysa bunu sessizce "başarı" saymayalım.
            if (!MeshState.advertising && MeshState.lastError != null) {
                call.reject(MeshState.lastError, "ADV_FAILED");
            } else {
                call.resolve(r);
            }
        }, 1200);
        // Cleared right after scheduling, before the delayed answer runs. The lambda keeps its own
        // reference to call.
        bekleyen = null;
    }

    @PluginMethod
    public void btAc(PluginCall call) {
        // Bluetooth açma ekranını aç.
        try {
            Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // NEW_TASK lets the screen start from a non-activity context. The call resolves once
            // the screen opens, not when Bluetooth is actually on.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject("Bluetooth açılamadı: " + e.getMessage());
        }
    }

    @PluginMethod
    public void guncelle(PluginCall call) {
        // Çalışıyorsa yeni durumu servise işlet.
        if (!MeshState.running) { call.resolve(); return; }
        calistir(call);
    }

    @PluginMethod
    public void dur(PluginCall call) {
        // MeshState.running is set here, right after stopping, so durum and guncelle see the stop
        // at once.
        getContext().stopService(new Intent(getContext(), MeshService.class));
        MeshService.temizle();
        MeshState.running = false;
        JSObject r = new JSObject();
        r.put("running", false);
        call.resolve(r);
    }

    @PluginMethod
    public void komsular(PluginCall call) {
        JSObject r = new JSObject();
        try {
            // Any parse or runtime failure gives an empty list instead of a rejection.
            r.put("liste", new JSONArray(MeshService.komsularJson()));
        } catch (Exception e) {
            r.put("liste", new JSONArray());
        }
        r.put("running", MeshState.running);
        call.resolve(r);
    }
}
