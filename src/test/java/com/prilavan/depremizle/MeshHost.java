/*
 * The Android host's part around the app under Robolectric: MainActivity started, JavaScript calls
 * posted to the bridge as native-bridge.js posts them, the user at the Bluetooth and permission
 * screens, the system running and stopping the app's services and letting time pass, and the radio
 * (Robolectric's Bluetooth shadows) handing nearby phones' advertisements to the scanner.
 * StepPlayer plays a steps file through it; the tests use it the same way.
 */
package com.prilavan.depremizle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.IBluetoothGatt;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.IAdvertisingSetCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MeshHost {
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    public final Application app = activity.getApplication();
    public final BluetoothAdapter adapter =
            ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    public ServiceController<MeshService> service;
    /** What the bridge sent back to JavaScript and the notifications posted, in order, not yet taken. */
    public final List<String> out = new ArrayList<>();

    private final WebView webView = activity.getBridge().getWebView();
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());
    private final Looper plugins;
    private final List<Notification> seen = new ArrayList<>();
    private String lastScript;
    private int callbackId, startId, device;

    /** What the app put on air: each advertisement's parameters, data and scan response. */
    public final List<Object[]> onAir = new ArrayList<>();
    /** When not 0, the radio refuses each advertisement with this error code. */
    public int advertiseError;

    public MeshHost() {
        // A new process: the app's static state starts empty.
        MeshService.temizle();
        MeshState.running = MeshState.advertising = MeshState.scanning = false;
        MeshState.lastError = null;
        plugins = ReflectionHelpers.<HandlerThread>getField(activity.getBridge(), "handlerThread").getLooper();
        IBluetoothGatt gatt = ReflectionHelpers.callInstanceMethod(shadowOf(adapter), "getBluetoothGatt");
        ReflectionHelpers.setField(shadowOf(adapter), "ibluetoothGatt", Proxy.newProxyInstance(
                IBluetoothGatt.class.getClassLoader(), new Class<?>[] {IBluetoothGatt.class}, (proxy, m, args) -> {
                    if (m.getName().equals("startAdvertisingSet")) {
                        onAir.add(args);
                        if (advertiseError != 0) {
                            ((IAdvertisingSetCallback) args[8]).onAdvertisingSetStarted(null, 0, 0, advertiseError);
                            return null;
                        }
                    }
                    return m.invoke(gatt, args);
                }));
    }

    /** The last advertisement on air: its parameters, data and scan response. */
    public Object[] lastOnAir() {
        return onAir.get(onAir.size() - 1);
    }

    /** The last advertisement on air: its manufacturer data under the status id, or the scan response's under the next. */
    public byte[] packet(boolean scanResponse) {
        return ((AdvertiseData) lastOnAir()[scanResponse ? 2 : 1])
                .getManufacturerSpecificData().get(scanResponse ? 0xFFF2 : 0xFFF1);
    }

    /** JavaScript calls plugin.method(options); gives the answer if it came at once, else null. */
    public JSONObject call(String plugin, String method, String options) throws Exception {
        String id = String.valueOf(++callbackId);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
                        .put("type", "message").put("callbackId", id).put("pluginId", plugin)
                        .put("methodName", method).put("options", new JSONObject(options)).toString());
        settle();
        return answer(id);
    }

    /** The answer to the last call, or null while it has none. */
    public JSONObject answer() throws Exception {
        return answer(String.valueOf(callbackId));
    }

    /** The answer sent for a callback id, or null. */
    public JSONObject answer(String id) throws Exception {
        for (String s : out) {
            JSONObject a = s.startsWith("{") ? new JSONObject(s) : null;
            if (a != null && a.getString("callbackId").equals(id)) return a;
        }
        return null;
    }

    /** The user switches Bluetooth on or off; the system says so in a broadcast. */
    public void bluetooth(boolean on) {
        shadowOf(adapter).setEnabled(on);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
                on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        settle();
    }

    /** The user answers the last permission dialog. */
    public void permission(boolean grant) {
        ShadowActivity.PermissionsRequest r = shadowOf(activity).getLastRequestedPermission();
        if (grant) shadowOf(app).grantPermissions(r.requestedPermissions);
        int[] results = new int[r.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
        settle();
    }

    /** A nearby phone's raw advertisement, heard with this signal strength. */
    public void scan(String hex, int rssi) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        ScanResult r = new ScanResult(adapter.getRemoteDevice(String.format("00:11:22:33:44:%02X", ++device)),
                ScanRecord.parseFromBytes(bytes), rssi, SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams p : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
            if (p.scanFilters().stream().anyMatch(f -> f.matches(r))) p.scanCallback().onScanResult(1, r);
        }
        settle();
    }

    /** Lets time pass on the main looper, running what comes due in order. */
    public void time(long ms) {
        long end = SystemClock.uptimeMillis() + ms;
        settle(end);
        main.idleFor(Duration.ofMillis(end - SystemClock.uptimeMillis()));
    }

    /** Runs the plugin thread and what is due on the main looper until both are idle. */
    public void settle() {
        settle(SystemClock.uptimeMillis());
    }

    private void settle(long until) {
        boolean ran = true;
        while (ran) {
            shadowOf(plugins).idle();
            ran = false;
            for (Duration t; !main.isIdle() || (!(t = main.getNextScheduledTaskTime()).isZero() && t.toMillis() <= until); ran = true) {
                main.runOneTask();
                collect();
            }
            ran |= system();
            collect();
        }
    }

    /** The system's part: runs the services that the app started, stops those that it stopped. */
    private boolean system() {
        boolean ran = false;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ran = true) {
            if (service == null) service = Robolectric.buildService(MeshService.class, i).create();
            service.withIntent(i).startCommand(0, ++startId);
        }
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ran = true) stopService();
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) { stopService(); ran = true; }
        return ran;
    }

    /** The system stops the service, if it runs. */
    public void stopService() {
        if (service != null) service.destroy();
        service = null;
    }

    private void collect() {
        String s = shadowOf(webView).getLastEvaluatedJavascript();
        if (s != null && s != lastScript) {
            lastScript = s;
            out.add(s.substring(s.indexOf('(') + 1, s.lastIndexOf(')')));
        }
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (seen.contains(n)) continue;
            seen.add(n);
            out.add("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
