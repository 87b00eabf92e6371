/*
 * Defers one of four static calls chosen by kind and keeps their arguments in untyped fields.
 * Kinds 0 and 1 feed FriendBlePlugin events, kind 2 hands a socket to LanPairingNetworkBridge, and
 * any other kind delivers the payload as a success. The fields must fit the casts of the chosen
 * kind, or run throws ClassCastException.
 */
package com.solrodor.mobile;

import java.util.Map;

public final class IndexedDispatchRunnable implements Runnable {
  public final int kind;
  public final Object owner;
  public final Object payload;

  public IndexedDispatchRunnable(int kind, Object owner, Object payload) {
    this.kind = kind;
    this.owner = owner;
    this.payload = payload;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        FriendBlePlugin.deliverEvent((FriendBlePlugin) owner, (Map) payload);
        return;
      case 1:
        FriendBleServerCallback.handleDisconnect((FriendBlePlugin) owner, (String) payload);
        return;
      case 2:
        // Here owner holds the socket and payload holds the bridge.
        LanPairingNetworkBridge.handleSocket((LanPairingNetworkBridge.ManagedSocket) owner, (LanPairingNetworkBridge) payload);
        return;
      default:
        LanPairingNetworkBridge.TrackedResult.deliverSuccess((LanPairingNetworkBridge.TrackedResult) owner, payload);
    }
  }
}
