/*
 * Defers a five-argument static call chosen by kind and keeps the arguments in untyped positional
 * fields. Kind 0 forwards a changed characteristic value to FriendBlePlugin; kinds 1 and above go
 * to LanPairingNetworkBridge. The meaning of each field depends on the kind, and a mismatch fails
 * the cast in run.
 */
package com.solrodor.mobile;

import android.bluetooth.BluetoothGatt;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MultiArgDispatchRunnable implements Runnable {
  public final int kind;
  public final Object first;
  public final Object second;
  public final Object third;
  public final Object fourth;
  public final Object fifth;

  public MultiArgDispatchRunnable(Object first, Object second, Object third, Object fourth, Object fifth, int kind) {
    this.kind = kind;
    this.first = first;
    this.second = second;
    this.third = third;
    this.fourth = fourth;
    this.fifth = fifth;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        FriendBleClientCallback.handleCharacteristicChanged((FriendBlePlugin) first, (String) second, (BluetoothGatt) third, (UUID) fourth, (byte[]) fifth);
        return;
      case 1:
        // Here the first two fields are AtomicBoolean flags, the third is the bridge, the fourth
        // an Integer and the fifth the result.
        LanPairingNetworkBridge.completeIfPending((AtomicBoolean) first, (AtomicBoolean) second, (LanPairingNetworkBridge) third, (Integer) fourth, (LanPairingNetworkBridge.TrackedResult) fifth);
        return;
      default:
        // The bridge moves to the first field here, and the result to the fourth.
        LanPairingNetworkBridge.handleSocketRequest((LanPairingNetworkBridge) first, (LanPairingNetworkBridge.ManagedSocket) second, (Integer) third, (LanPairingNetworkBridge.TrackedResult) fourth, (Map) fifth);
    }
  }
}
