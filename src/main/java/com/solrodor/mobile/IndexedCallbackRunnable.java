/*
 * Defers a one-argument static callback chosen by kind. Kind 0 reports an advertising start
 * failure and kind 1 a scan failure, both for the FriendBlePlugin held in payload; any other value
 * delivers notImplemented to a TrackedResult.
 */
package com.solrodor.mobile;

public final class IndexedCallbackRunnable implements Runnable {
  public final int kind;
  public final Object payload;

  public IndexedCallbackRunnable(int kind, Object payload) {
    this.kind = kind;
    this.payload = payload;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        FriendBleAdvertiseCallback.notifyStartFailure((FriendBlePlugin) payload);
        return;
      case 1:
        FriendBleScanCallback.handleScanFailed((FriendBlePlugin) payload);
        return;
      default:
        LanPairingNetworkBridge.TrackedResult.deliverNotImplemented((LanPairingNetworkBridge.TrackedResult) payload);
    }
  }
}
