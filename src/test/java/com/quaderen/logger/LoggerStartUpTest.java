/*
 * Checks what creating DhgLogger in the shared logger host does. It registers the BLE and WiFi
 * transports in that order and binds the server's TCP and UDP sockets. It also resets a status-bar
 * colour and text zoom that were changed beforehand. Permissions are requested one at a time, each
 * grant bringing the next request.
 */
package com.quaderen.logger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.webkit.WebView;

import com.quaderen.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class LoggerStartUpTest {
    @Test
    public void startUpRegistersTransportsServesAsksPermissionsInTurnAndStylesTheView() throws Exception {
        Host host = Host.logger();
        WebView view = (WebView) host.webView.getView();
        // Non-default values, so the later assertions show that plugin start-up resets them.
        view.getSettings().setTextZoom(150);
        host.activity.getWindow().setStatusBarColor(Color.RED);

        // Fetching the plugin creates it; idling the main looper lets the start-up work it posted
        // run.
        host.pluginManager.getPlugin("DhgLogger");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, DhgTransports.mTransports.size());
        assertTrue(DhgTransports.mTransports.get(0) instanceof BleTransport);
        assertTrue(DhgTransports.mTransports.get(1) instanceof WiFiTransport);
        EasyServer server = DhgLoggerPlugin.mServer;
        // The sockets appear asynchronously, so this waits up to 50 × 100 ms = 5 s for both.
        for (int i = 0; i < 50 && (server.mServerSocket == null || server.mUdp.mSocket == null); i++) {
            Thread.sleep(100);
        }
        assertEquals(9000, server.mServerSocket.getLocalPort());
        assertEquals(8888, server.mUdp.mSocket.getLocalPort());
        assertEquals(Color.BLACK, host.activity.getWindow().getStatusBarColor());
        assertEquals(100, view.getSettings().getTextZoom());

        ShadowActivity activity = shadowOf(host.activity);
        PermissionsRequest request = activity.getLastRequestedPermission();
        // Storage permission is asked for first, on its own.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        String[] chain = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                          Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH,
                          Manifest.permission.BLUETOOTH_ADMIN};
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        // Granting the current request must bring a request for the next permission in the chain.
        for (String next : chain) {
            host.cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, granted);
            request = activity.getLastRequestedPermission();
            assertArrayEquals(new String[] {next}, request.requestedPermissions);
        }
        host.cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, granted);
        // After the last grant no new request is made, so the last request is still the same
        // object.
        assertSame(request, activity.getLastRequestedPermission());
    }
}
