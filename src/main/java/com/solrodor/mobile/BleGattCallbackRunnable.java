/*
 * Defers a GATT client callback for FriendBlePlugin. Kind 0 forwards a characteristic write result
 * and any other kind a services-discovered result, each with the address, gatt and status given at
 * construction.
 */
package com.solrodor.mobile;

import android.bluetooth.BluetoothGatt;

public final class BleGattCallbackRunnable implements Runnable {
  public final int kind;
  public final FriendBlePlugin plugin;
  public final String address;
  public final BluetoothGatt gatt;
  public final int code;

  /**
   * Unlike in the other constructors, kind comes from the caller as the last argument.
   */
  public BleGattCallbackRunnable(FriendBlePlugin owner, String address, BluetoothGatt gatt, int status, int kind) {
    this.kind = kind;
    this.plugin = owner;
    this.address = address;
    this.gatt = gatt;
    this.code = status;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        FriendBleClientCallback.handleCharacteristicWrite(plugin, address, gatt, code);
        return;
      default:
        FriendBleClientCallback.handleServicesDiscovered(plugin, address, gatt, code);
    }
  }
}
