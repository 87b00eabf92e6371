/*
 * Defers one of three static calls. Kinds 0 and 1 forward FriendBlePlugin scan and service-added
 * callbacks, and kind 2 runs a video poster extraction. The fields are named for the BLE cases, so
 * their meaning changes with the kind.
 */
package com.solrodor.mobile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.os.Parcelable;

import io.flutter.plugin.common.MethodChannel;

import java.io.Serializable;
import java.util.UUID;

public final class VideoPosterRunnable implements Runnable {
  public final int kind;
  public final Object owner;
  public final Object device;
  public final int code;
  public final Object extra;

  /**
   * The caller's kind picks 0, a scan result with extra as byte[], or 1, a service added with
   * device as a BluetoothGattService and extra as a UUID.
   */
  public VideoPosterRunnable(FriendBlePlugin owner, Parcelable device, int code, Serializable extra, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.device = device;
    this.code = code;
    this.extra = extra;
  }

  /**
   * Fixes kind at 2 and stores the path in owner, the dimension in code, the plugin in device and
   * the result in extra.
   */
  public VideoPosterRunnable(String path, int dimension, VideoPreviewPlugin plugin, MethodChannel.Result result) {
    this.kind = 2;
    this.owner = path;
    this.code = dimension;
    this.device = plugin;
    this.extra = result;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        FriendBleScanCallback.handleScanResult((FriendBlePlugin) owner, (BluetoothDevice) device, code, (byte[]) extra);
        return;
      case 1:
        FriendBleServerCallback.handleServiceAdded((FriendBlePlugin) owner, (BluetoothGattService) device, code, (UUID) extra);
        return;
      default:
        // Runs the extraction on the thread executing this runnable, the plugin's own pool.
        VideoPreviewPlugin.runPosterExtraction((String) owner, code, (VideoPreviewPlugin) device, (MethodChannel.Result) extra);
    }
  }
}
