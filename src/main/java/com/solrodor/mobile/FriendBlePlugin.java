/*
 * Lets friends message each other over Bluetooth LE on the com.solrodor.mobile/friend_ble channel.
 * start opens a GATT server with the app's service and advertises it with the caller's token, scan
 * reports peers that advertise it, and connect joins a found peer as a GATT client. send cuts a
 * message into FragmentCodec frames written one at a time and answers once the last is written.
 * Frames that arrive, written to the server or notified to the client, are joined by
 * FragmentReassembler and reach Dart as one message event. Bluetooth callbacks arrive on binder
 * threads and are posted to the main thread, where all state is kept.
 */
package com.solrodor.mobile;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class FriendBlePlugin implements MethodChannel.MethodCallHandler {
    static final UUID SERVICE_UUID = UUID.fromString("5f1e0b20-7c3a-4d8e-9a61-2b7f4c9d0e10");
    /** Peers write frames to it on the server and get them notified as clients. */
    static final UUID MESSAGE_UUID = UUID.fromString("5f1e0b21-7c3a-4d8e-9a61-2b7f4c9d0e10");
    /** Read-only: serves the token given to start. */
    static final UUID TOKEN_UUID = UUID.fromString("5f1e0b22-7c3a-4d8e-9a61-2b7f4c9d0e10");
    static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int PERMISSION_REQUEST_CODE = 0x4642;
    static final String[] PERMISSIONS = {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT,
    };

    final FlutterActivity activity;
    final Handler main = new Handler(Looper.getMainLooper());
    final FragmentReassembler reassembler = new FragmentReassembler();
    final Map<String, BluetoothDevice> devices = new HashMap<>();
    final Map<String, Link> links = new HashMap<>();
    final FriendBleAdvertiseCallback advertiseCallback = new FriendBleAdvertiseCallback(this);
    final FriendBleScanCallback scanCallback = new FriendBleScanCallback(this);
    private final MethodChannel channel;
    private final AtomicInteger messageIds = new AtomicInteger();
    /** Read on binder threads to answer writes, hence volatile. */
    volatile BluetoothGattServer server;
    byte[] token = new byte[0];
    boolean scanning;
    boolean advertising;
    private MethodChannel.Result pendingPermission;
    private boolean disposed;

    /**
     * This side's client connection to one peer: the usable bytes per frame, which start at the
     * default MTU of 23 less 3 bytes of ATT header, and the messages waiting to be written.
     */
    static final class Link {
        final BluetoothGatt gatt;
        final ArrayDeque<OutboundBatch> outbound = new ArrayDeque<>();
        int mtuPayloadBytes = 20;
        BluetoothGattCharacteristic message;
        boolean writing;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
        }
    }

    public FriendBlePlugin(FlutterActivity activity, FlutterEngine flutterEngine) {
        this.activity = activity;
        this.channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.solrodor.mobile/friend_ble");
        this.channel.setMethodCallHandler(this);
    }

    /**
     * Message ids count up from 1 and wrap back to 1, so they stay positive.
     */
    static int nextId(int value) {
        return value == Integer.MAX_VALUE ? 1 : value + 1;
    }

    static void deliverEvent(FriendBlePlugin plugin, Map event) {
        if (!plugin.disposed) plugin.channel.invokeMethod("event", event);
    }

    void emit(String type, String peerId, Pair<String, Object>... extra) {
        Map<String, Object> event = MapsKt.mutableMapOf(extra);
        event.put("type", type);
        event.put("peerId", peerId);
        main.post(new IndexedDispatchRunnable(0, this, event));
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("requestPermissions".equals(call.method)) {
            requestPermissions(result);
            return;
        }
        BluetoothAdapter adapter = adapter();
        if (!granted()) {
            result.error("permission_denied", "Bluetooth permissions are not granted.", null);
            return;
        }
        if (adapter == null || !adapter.isEnabled()) {
            result.error("bluetooth_off", "Bluetooth is off or missing.", null);
            return;
        }
        switch (call.method) {
            case "start":
                start(call.argument("token"), result);
                return;
            case "scan":
                scan(adapter.getBluetoothLeScanner(), result);
                return;
            case "connect":
                connect(call.argument("peerId"), result);
                return;
            case "send":
                send(call.argument("peerId"), call.argument("bytes"), result);
                return;
            default:
                result.notImplemented();
        }
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = activity.getSystemService(BluetoothManager.class);
        return manager == null ? null : manager.getAdapter();
    }

    private boolean granted() {
        for (String permission : PERMISSIONS) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    private void requestPermissions(MethodChannel.Result result) {
        if (granted()) {
            result.success(true);
        } else if (pendingPermission != null) {
            result.error("permission_pending", "A permission request is already running.", null);
        } else {
            pendingPermission = result;
            activity.requestPermissions(PERMISSIONS, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Answers the pending request with true only when every permission was granted.
     */
    public void onPermissionResult(int requestCode, int[] grantResults) {
        MethodChannel.Result pending = pendingPermission;
        if (requestCode != PERMISSION_REQUEST_CODE || pending == null) return;
        pendingPermission = null;
        boolean all = grantResults.length == PERMISSIONS.length;
        for (int grant : grantResults) all &= grant == PackageManager.PERMISSION_GRANTED;
        pending.success(all);
    }

    /**
     * Opens the GATT server; advertising starts once the service is added.
     */
    private void start(byte[] token, MethodChannel.Result result) {
        if (server != null) {
            result.error("already_started", "The GATT server is already running.", null);
            return;
        }
        this.token = token == null ? new byte[0] : token;
        BluetoothGattServer opened = activity.getSystemService(BluetoothManager.class)
                .openGattServer(activity, new FriendBleServerCallback(this));
        if (opened == null) {
            result.error("start_failed", "The GATT server could not be opened.", null);
            return;
        }
        server = opened;
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic message = new BluetoothGattCharacteristic(MESSAGE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        message.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(message);
        service.addCharacteristic(new BluetoothGattCharacteristic(TOKEN_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        opened.addService(service);
        result.success(null);
    }

    void startAdvertising() {
        BluetoothLeAdvertiser advertiser = adapter().getBluetoothLeAdvertiser();
        if (advertiser == null) {
            FriendBleAdvertiseCallback.notifyStartFailure(this);
            return;
        }
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(true)
                .build();
        AdvertiseData data = new AdvertiseData.Builder()
                .addServiceData(new ParcelUuid(SERVICE_UUID), token)
                .build();
        advertising = true;
        advertiser.startAdvertising(settings, data, advertiseCallback);
    }

    private void scan(BluetoothLeScanner scanner, MethodChannel.Result result) {
        List<ScanFilter> filters = Collections.singletonList(
                new ScanFilter.Builder().setServiceData(new ParcelUuid(SERVICE_UUID), new byte[0]).build());
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanning = true;
        scanner.startScan(filters, settings, scanCallback);
        result.success(null);
    }

    private void connect(String peerId, MethodChannel.Result result) {
        BluetoothDevice device = devices.get(peerId);
        if (device == null) {
            result.error("unknown_peer", "No scanned peer has this id.", null);
            return;
        }
        if (!links.containsKey(peerId)) {
            links.put(peerId, new Link(device.connectGatt(activity, false,
                    new FriendBleClientCallback(this, peerId), BluetoothDevice.TRANSPORT_LE)));
        }
        result.success(null);
    }

    private void send(String peerId, byte[] bytes, MethodChannel.Result result) {
        Link link = links.get(peerId);
        if (link == null || bytes == null) {
            result.error("not_connected", "The peer is not connected.", null);
            return;
        }
        List<byte[]> frames = FragmentCodec.INSTANCE.fragment(bytes, link.mtuPayloadBytes,
                messageIds.updateAndGet(new FriendBleIntOperator()));
        if (frames == null) {
            result.error("message_too_large", "The message does not fit in 512 frames.", null);
            return;
        }
        link.outbound.add(new OutboundBatch(new ArrayDeque<>(frames), result));
        writeNext(link);
    }

    /**
     * Writes the first frame still waiting on the link, unless a write is in flight or the
     * peer's message characteristic is not known yet. A refused write fails its whole message.
     */
    void writeNext(Link link) {
        while (!link.writing && link.message != null && !link.outbound.isEmpty()) {
            OutboundBatch batch = link.outbound.peek();
            int status = link.gatt.writeCharacteristic(link.message, batch.getFragments().peek(),
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            if (status == BluetoothStatusCodes.SUCCESS) {
                link.writing = true;
            } else {
                link.outbound.poll();
                batch.getResult().error("write_failed", "The frame could not be written.", null);
            }
        }
    }

    /**
     * Joins an arriving frame; a frame that fails the reassembler's checks is dropped and
     * reported.
     */
    void receive(String peerId, byte[] frame) {
        byte[] whole;
        try {
            whole = reassembler.accept(peerId, frame);
        } catch (IllegalArgumentException rejected) {
            emit("frameRejected", peerId);
            return;
        }
        if (whole != null) emit("message", peerId, new Pair<>("bytes", whole));
    }

    /**
     * Ends the client link to a peer and fails the messages still queued for it.
     */
    void closeLink(String peerId) {
        Link link = links.remove(peerId);
        if (link == null) return;
        link.gatt.close();
        for (OutboundBatch batch : link.outbound) {
            batch.getResult().error("disconnected", "The peer disconnected.", null);
        }
        FriendBleServerCallback.handleDisconnect(this, peerId);
    }

    public void dispose() {
        channel.setMethodCallHandler(null);
        for (String peerId : new ArrayList<>(links.keySet())) closeLink(peerId);
        disposed = true;
        BluetoothAdapter adapter = adapter();
        if (adapter != null && adapter.isEnabled()) {
            if (scanning) adapter.getBluetoothLeScanner().stopScan(scanCallback);
            if (advertising) adapter.getBluetoothLeAdvertiser().stopAdvertising(advertiseCallback);
        }
        if (server != null) server.close();
        server = null;
        reassembler.resetAll();
        if (pendingPermission != null) pendingPermission.error("disposed", "The plugin was disposed.", null);
        pendingPermission = null;
    }
}
