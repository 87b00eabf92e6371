/*
 * Carries a Bluetooth callback's arguments for FriendBlePlugin and replays them into the matching
 * static handler when run. Each of the three constructors fixes kind and fills the shared key,
 * handle, code and extra fields in its own way, so the casts in run always match the constructor
 * that was used.
 */
package com.solrodor.mobile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import java.util.UUID;

public final class BleCallbackRunnable implements Runnable {
  public final int kind;
  public final FriendBlePlugin plugin;
  public final Object key;
  public final Object handle;
  public final int code;
  public final int extra;

  /**
   * Kind 0, a connection state change: the address goes in key, the gatt in handle, status in code
   * and newState in extra.
   */
  public BleCallbackRunnable(int status, int newState, FriendBlePlugin owner, String address, BluetoothGatt gatt) {
    this.kind = 0;
    this.plugin = owner;
    this.key = address;
    this.handle = gatt;
    this.code = status;
    this.extra = newState;
  }

  /**
   * Kind 1, an MTU change: value goes in code and status in extra, the reverse of the order in the
   * kind 0 constructor.
   */
  public BleCallbackRunnable(FriendBlePlugin owner, String key, BluetoothGatt handle, int value, int status) {
    this.kind = 1;
    this.plugin = owner;
    this.key = key;
    this.handle = handle;
    this.code = value;
    this.extra = status;
  }

  /**
   * Kind 2, a characteristic read request: key holds a UUID and handle holds a BluetoothDevice
   * instead of an address and a gatt.
   */
  public BleCallbackRunnable(UUID key, FriendBlePlugin owner, int code, BluetoothDevice device, int extra) {
    this.kind = 2;
    this.key = key;
    this.plugin = owner;
    this.code = code;
    this.handle = device;
    this.extra = extra;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        String address = (String) key;
        BluetoothGatt gatt = (BluetoothGatt) handle;
        FriendBleClientCallback.handleConnectionStateChange(code, extra, plugin, address, gatt);
        return;
      }
      case 1: {
        String address = (String) key;
        BluetoothGatt gatt = (BluetoothGatt) handle;
        FriendBleClientCallback.handleMtuChanged(code, extra, plugin, address, gatt);
        return;
      }
      default: {
        UUID characteristicId = (UUID) key;
        BluetoothDevice device = (BluetoothDevice) handle;
        FriendBleServerCallback.handleCharacteristicReadRequest(characteristicId, plugin, code, device, extra);
      }
    }
  }
}
