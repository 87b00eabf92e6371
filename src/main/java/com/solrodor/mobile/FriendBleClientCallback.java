/*
 * Follows FriendBlePlugin's client connection to one peer: connecting, the MTU, finding the
 * peer's message characteristic and turning on its notifications, frames written, and frames
 * notified by the peer.
 */
package com.solrodor.mobile;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.UUID;

public final class FriendBleClientCallback extends BluetoothGattCallback {
    /** The largest ATT MTU; the peer may settle on less. */
    private static final int REQUESTED_MTU = 517;
    private final FriendBlePlugin plugin;
    private final String address;

    FriendBleClientCallback(FriendBlePlugin plugin, String address) {
        this.plugin = plugin;
        this.address = address;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        plugin.main.post(new BleCallbackRunnable(status, newState, plugin, address, gatt));
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        plugin.main.post(new BleCallbackRunnable(plugin, address, gatt, mtu, status));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        plugin.main.post(new BleGattCallbackRunnable(plugin, address, gatt, status, 1));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        plugin.main.post(status == BluetoothGatt.GATT_SUCCESS
                ? new PluginReplyRunnable(plugin, address, gatt, 0)
                : new BleGattCallbackRunnable(plugin, address, gatt, status, 1));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        plugin.main.post(new BleGattCallbackRunnable(plugin, address, gatt, status, 0));
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        plugin.main.post(new MultiArgDispatchRunnable(plugin, address, gatt, characteristic.getUuid(), value, 0));
    }

    static void handleConnectionStateChange(int status, int newState, FriendBlePlugin plugin, String address,
                                            BluetoothGatt gatt) {
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            if (!gatt.requestMtu(REQUESTED_MTU)) gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
            plugin.closeLink(address);
        }
    }

    /**
     * Each frame may use the MTU less the 3-byte ATT header; a failed exchange keeps the default.
     */
    static void handleMtuChanged(int mtu, int status, FriendBlePlugin plugin, String address, BluetoothGatt gatt) {
        FriendBlePlugin.Link link = plugin.links.get(address);
        if (link == null) return;
        if (status == BluetoothGatt.GATT_SUCCESS) link.mtuPayloadBytes = mtu - 3;
        gatt.discoverServices();
    }

    /**
     * Called when the write of a frame completes. The frame leaves its message, and the Dart call
     * is answered once none is left; a failed write fails the whole message.
     */
    static void handleCharacteristicWrite(FriendBlePlugin plugin, String address, BluetoothGatt gatt, int status) {
        FriendBlePlugin.Link link = plugin.links.get(address);
        if (link == null) return;
        link.writing = false;
        if (link.outbound.isEmpty()) return;
        OutboundBatch batch = link.outbound.peek();
        if (status != BluetoothGatt.GATT_SUCCESS) {
            link.outbound.poll();
            batch.getResult().error("write_failed", "The frame could not be written.", null);
        } else {
            batch.getFragments().poll();
            if (batch.getFragments().isEmpty()) {
                link.outbound.poll();
                batch.getResult().success(null);
            }
        }
        plugin.writeNext(link);
    }

    /**
     * Turns on notifications of the peer's message characteristic; a peer without the app's
     * service, or a failed step, ends the link.
     */
    static void handleServicesDiscovered(FriendBlePlugin plugin, String address, BluetoothGatt gatt, int status) {
        BluetoothGattService service = gatt.getService(FriendBlePlugin.SERVICE_UUID);
        BluetoothGattCharacteristic message = service == null ? null : service.getCharacteristic(FriendBlePlugin.MESSAGE_UUID);
        BluetoothGattDescriptor config = message == null ? null : message.getDescriptor(FriendBlePlugin.CLIENT_CONFIG_UUID);
        if (status != BluetoothGatt.GATT_SUCCESS || config == null || !gatt.setCharacteristicNotification(message, true)) {
            plugin.closeLink(address);
            return;
        }
        gatt.writeDescriptor(config, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /**
     * Notifications are on: the link is ready, and queued messages start going out.
     */
    static void handleServicesDiscoveredRead(FriendBlePlugin plugin, String address, BluetoothGatt gatt) {
        FriendBlePlugin.Link link = plugin.links.get(address);
        if (link == null) return;
        link.message = gatt.getService(FriendBlePlugin.SERVICE_UUID).getCharacteristic(FriendBlePlugin.MESSAGE_UUID);
        plugin.emit("connected", address);
        plugin.writeNext(link);
    }

    static void handleCharacteristicChanged(FriendBlePlugin plugin, String address, BluetoothGatt gatt, UUID uuid,
                                            byte[] value) {
        if (FriendBlePlugin.MESSAGE_UUID.equals(uuid)) plugin.receive(address, value);
    }
}
