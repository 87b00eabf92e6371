/*
 * Hosts the Flutter UI and wires six native bridges to its engine: each is created when the engine
 * is configured, receives forwarded intents or permission results, and is disposed when the
 * activity is destroyed. The bridge fields stay null until configureFlutterEngine runs, so every
 * callback checks for null before forwarding.
 */
package com.solrodor.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import java.util.Objects;

public final class MainActivity extends FlutterActivity {
    private FriendBlePlugin friendBle;
    private KnowledgeShareReceiver knowledgeShareReceiver;
    private AgentReadAloudPlugin agentReadAloud;
    private LanPairingStorageBridge lanPairingStorage;
    private LanPairingNetworkBridge lanPairingNetwork;
    private VideoPreviewPlugin videoPreview;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Window win = getWindow();
        View decor = win == null ? null : win.getDecorView();
        if (decor != null) {
            // Keeps the decor view and every view inside it out of autofill.
            decor.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Each bridge is built with this activity and the engine; the share receiver also gets the
        // launch intent, and requireNonNull throws if the activity has none.
        this.friendBle = new FriendBlePlugin(this, flutterEngine);
        this.agentReadAloud = new AgentReadAloudPlugin(this, flutterEngine);
        this.knowledgeShareReceiver = new KnowledgeShareReceiver(this, flutterEngine, Objects.requireNonNull(getIntent()));
        this.lanPairingStorage = new LanPairingStorageBridge(this, flutterEngine);
        this.lanPairingNetwork = new LanPairingNetworkBridge(this, flutterEngine);
        this.videoPreview = new VideoPreviewPlugin(this, flutterEngine);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent before the share receiver
        // handles it.
        setIntent(intent);
        KnowledgeShareReceiver receiver = this.knowledgeShareReceiver;
        if (receiver != null) {
            receiver.onNewIntent(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every permission result goes to both the BLE bridge and the network bridge, each given
        // the request code and grant results.
        FriendBlePlugin friendBle = this.friendBle;
        if (friendBle != null) {
            friendBle.onPermissionResult(requestCode, grantResults);
        }
        LanPairingNetworkBridge network = this.lanPairingNetwork;
        if (network != null) {
            network.onPermissionResult(requestCode, grantResults);
        }
    }

    @Override
    public void onDestroy() {
        // Disposes each bridge that was created, in the same order they were created, before
        // super.onDestroy tears down the activity; a bridge never created because the engine was
        // not configured is skipped.
        FriendBlePlugin plugin = this.friendBle;
        if (plugin != null) {
            plugin.dispose();
        }
        AgentReadAloudPlugin readAloud = this.agentReadAloud;
        if (readAloud != null) {
            readAloud.dispose();
        }
        KnowledgeShareReceiver receiver = this.knowledgeShareReceiver;
        if (receiver != null) {
            receiver.dispose();
        }
        LanPairingStorageBridge storageBridge = this.lanPairingStorage;
        if (storageBridge != null) {
            // Unregisters the storage channel handler and stops its worker once queued calls
            // finish.
            storageBridge.dispose();
        }
        LanPairingNetworkBridge network = this.lanPairingNetwork;
        if (network != null) {
            network.dispose();
        }
        VideoPreviewPlugin video = this.videoPreview;
        if (video != null) {
            video.dispose();
        }
        super.onDestroy();
    }
}
