/*
 * Defers a three-argument static call chosen by kind, covering BLE service discovery,
 * knowledge-share read results, LAN socket data and context completion, and video poster replies.
 * Each field is cast to the type its branch needs, so the constructor's arguments must fit the
 * kind that is passed.
 */
package com.solrodor.mobile;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import kotlin.jvm.functions.Function0;

public final class PluginReplyRunnable implements Runnable {
  public final int kind;
  public final Object owner;
  public final Object argument;
  public final Object value;

  public PluginReplyRunnable(Object owner, Object argument, Object value, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.argument = argument;
    this.value = value;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        FriendBleClientCallback.handleServicesDiscoveredRead((FriendBlePlugin) owner, (String) argument, (BluetoothGatt) value);
        return;
      case 1:
        // The argument is the read operation and the value is a Function0 passed on to the
        // handler.
        KnowledgeShareReceiver.handleReadResult((KnowledgeShareReceiver) owner, (KnowledgeShareReceiver.ReadOperation) argument, (Function0<?>) value);
        return;
      case 2:
        LanPairingNetworkBridge.handleSocketData((LanPairingNetworkBridge) owner, (LanPairingNetworkBridge.ManagedSocket) argument, (byte[]) value);
        return;
      case 3:
        LanPairingNetworkBridge.completeWithContext((LanPairingNetworkBridge) owner, (LanPairingNetworkBridge.TrackedResult) argument, (Context) value);
        return;
      case 4:
        // Kinds 4 and 5 carry the same plugin and result; the value is the payload map or the
        // throwable, and both targets skip the reply once the plugin is disposed.
        VideoPreviewPlugin.replySuccess((VideoPreviewPlugin) owner, (MethodChannel.Result) argument, (Map) value);
        return;
      default:
        VideoPreviewPlugin.replyError((VideoPreviewPlugin) owner, (MethodChannel.Result) argument, (Throwable) value);
    }
  }
}
