/*
 * Serves FriendBlePlugin's GATT server: the service being added, peers leaving, reads of the
 * token and frames that peers write to the message characteristic.
 */
package com.solrodor.mobile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.Arrays;
import java.util.UUID;

/**
 * Answers the BLE GATT server's callbacks for FriendBlePlugin. Each callback posts its work to
 * plugin.main instead of acting in place; the one exception is a write that needs a response,
 * which is acknowledged on the callback's own thread first. The static handlers read
 * plugin.server, plugin.token and plugin.reassembler. A service added with success and
 * SERVICE_UUID starts advertising, and any other outcome reports an advertising start failure. A
 * disconnect clears the peer's partial frames, and reads are served slices of the token.
 */
public final class FriendBleServerCallback extends BluetoothGattServerCallback {
    private final FriendBlePlugin plugin;

    FriendBleServerCallback(FriendBlePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onServiceAdded(int status, BluetoothGattService service) {
        plugin.main.post(new VideoPosterRunnable(plugin, service, status, service.getUuid(), 1));
    }

    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        // Only disconnects are posted; other state changes need no work here.
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            plugin.main.post(new IndexedDispatchRunnable(1, plugin, device.getAddress()));
        }
    }

    @Override
    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                                            BluetoothGattCharacteristic characteristic) {
        plugin.main.post(new BleCallbackRunnable(characteristic.getUuid(), plugin, requestId, device, offset));
    }

    /**
     * The write is acknowledged at once; the frame itself is joined on the main thread like a
     * notified one.
     */
    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                                             BluetoothGattCharacteristic characteristic, boolean preparedWrite,
                                             boolean responseNeeded, int offset, byte[] value) {
        BluetoothGattServer server = plugin.server;
        // A write without response must not be answered, and a null server leaves nothing to
        // answer through.
        if (responseNeeded && server != null) {
            // The success is sent before the frame is joined, so it does not mean the frame was
            // valid.
            server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null);
        }
        plugin.main.post(new MultiArgDispatchRunnable(plugin, device.getAddress(), null, characteristic.getUuid(), value, 0));
    }

    static void handleServiceAdded(FriendBlePlugin plugin, BluetoothGattService service, int status, UUID uuid) {
        // Both checks are needed, so that a success for some other service does not start
        // advertising.
        if (status == BluetoothGatt.GATT_SUCCESS && FriendBlePlugin.SERVICE_UUID.equals(uuid)) {
            plugin.startAdvertising();
        } else {
            FriendBleAdvertiseCallback.notifyStartFailure(plugin);
        }
    }

    /**
     * Partial messages from a peer that left can never complete, so they are dropped.
     */
    static void handleDisconnect(FriendBlePlugin plugin, String address) {
        plugin.reassembler.reset(address);
        plugin.emit("disconnected", address);
    }

    /**
     * Only the token characteristic is readable; a read past its end is refused.
     */
    static void handleCharacteristicReadRequest(UUID characteristicId, FriendBlePlugin plugin, int requestId,
                                                BluetoothDevice device, int offset) {
        BluetoothGattServer server = plugin.server;
        // The server may be gone by the time the posted read runs; the request is then left
        // unanswered.
        if (server == null) return;
        byte[] token = plugin.token;
        if (!FriendBlePlugin.TOKEN_UUID.equals(characteristicId)) {
            server.sendResponse(device, requestId, BluetoothGatt.GATT_READ_NOT_PERMITTED, offset, null);
        } else if (offset > token.length) {
            server.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null);
        } else {
            // Long reads come in pieces with growing offsets, and each reply carries the rest of
            // the token from offset. For example, offset 10 of a 16-byte token returns bytes 10
            // through 15.
            server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset,
                    Arrays.copyOfRange(token, offset, token.length));
        }
    }
}
