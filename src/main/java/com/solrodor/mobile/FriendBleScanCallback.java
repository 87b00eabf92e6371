/*
 * Hears FriendBlePlugin's scan: each peer found, with the token it advertises, and a failed scan.
 */
package com.solrodor.mobile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import kotlin.Pair;

public final class FriendBleScanCallback extends ScanCallback {
    private final FriendBlePlugin plugin;

    FriendBleScanCallback(FriendBlePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        ScanRecord record = result.getScanRecord();
        byte[] token = record == null ? null : record.getServiceData(new ParcelUuid(FriendBlePlugin.SERVICE_UUID));
        plugin.main.post(new VideoPosterRunnable(plugin, result.getDevice(), result.getRssi(), token, 0));
    }

    @Override
    public void onScanFailed(int errorCode) {
        plugin.main.post(new IndexedCallbackRunnable(1, plugin));
    }

    /**
     * A peer that does not advertise the app's service data is not a friend and is skipped.
     */
    static void handleScanResult(FriendBlePlugin plugin, BluetoothDevice device, int rssi, byte[] token) {
        if (token == null) return;
        plugin.devices.put(device.getAddress(), device);
        plugin.emit("peerFound", device.getAddress(), new Pair<>("rssi", rssi), new Pair<>("token", token));
    }

    static void handleScanFailed(FriendBlePlugin plugin) {
        plugin.scanning = false;
        plugin.emit("scanFailed", null);
    }
}
