/*
 * Hears whether FriendBlePlugin's advertising started; a failure is posted to the main thread.
 */
package com.solrodor.mobile;

import android.bluetooth.le.AdvertiseCallback;

public final class FriendBleAdvertiseCallback extends AdvertiseCallback {
    private final FriendBlePlugin plugin;

    FriendBleAdvertiseCallback(FriendBlePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onStartFailure(int errorCode) {
        plugin.main.post(new IndexedCallbackRunnable(0, plugin));
    }

    static void notifyStartFailure(FriendBlePlugin plugin) {
        plugin.advertising = false;
        plugin.emit("advertiseFailed", null);
    }
}
