/*
 * Serves the LAN pairing sockets on the solrodor/lan_pairing_network.v1 channel. listen opens a
 * server socket whose connections join the bridge, connect opens one to a peer, send writes a
 * message and request writes one and waits for the peer's next message as its answer. Messages
 * are framed as a 4-byte big-endian length and the bytes; each received one that answers no
 * request reaches Dart as a socketData event. Socket work runs on worker threads and every answer
 * and event returns to the main thread through the deferred runnables.
 */
package com.solrodor.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class LanPairingNetworkBridge implements MethodChannel.MethodCallHandler {
    static final int PERMISSION_REQUEST_CODE = 0x4c4e;
    static final String PERMISSION = Manifest.permission.NEARBY_WIFI_DEVICES;
    /** The largest message either side may frame. */
    private static final int MAX_MESSAGE_BYTES = 1 << 20;

    private final Activity activity;
    private final MethodChannel channel;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newCachedThreadPool();
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, ManagedSocket> sockets = new HashMap<>();
    private final Map<Integer, ServerSocket> listeners = new HashMap<>();
    private TrackedResult pendingPermission;
    private volatile boolean disposed;

    /**
     * A MethodChannel.Result that may be answered from any thread: each answer is posted to the
     * main thread, and only the first is passed on.
     */
    static final class TrackedResult implements MethodChannel.Result {
        private final MethodChannel.Result result;
        private final Handler main;
        private final AtomicBoolean answered = new AtomicBoolean();

        TrackedResult(MethodChannel.Result result, Handler main) {
            this.result = result;
            this.main = main;
        }

        @Override
        public void success(Object value) {
            main.post(new IndexedDispatchRunnable(3, this, value));
        }

        @Override
        public void error(String code, String message, Object details) {
            main.post(new AgentDispatchRunnable(this, code, message, details, 1));
        }

        @Override
        public void notImplemented() {
            main.post(new IndexedCallbackRunnable(2, this));
        }

        static void deliverSuccess(TrackedResult tracked, Object value) {
            if (tracked.answered.compareAndSet(false, true)) tracked.result.success(value);
        }

        static void deliverError(TrackedResult tracked, String code, String message, Object details) {
            if (tracked.answered.compareAndSet(false, true)) tracked.result.error(code, message, details);
        }

        static void deliverNotImplemented(TrackedResult tracked) {
            if (tracked.answered.compareAndSet(false, true)) tracked.result.notImplemented();
        }
    }

    /**
     * An open connection kept by id, with one thread writing to it. A request waiting for the
     * peer's answer keeps its flags, result and, once it comes, the answer here.
     */
    static final class ManagedSocket {
        final int id;
        final Socket socket;
        final DataOutputStream output;
        final ExecutorService writer = Executors.newSingleThreadExecutor();
        AtomicBoolean requestPending = new AtomicBoolean();
        AtomicBoolean answered = new AtomicBoolean();
        TrackedResult request;
        byte[] answer;

        ManagedSocket(int id, Socket socket) throws IOException {
            this.id = id;
            this.socket = socket;
            this.output = new DataOutputStream(socket.getOutputStream());
        }

        void close() {
            writer.shutdownNow();
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public LanPairingNetworkBridge(Activity activity, FlutterEngine engine) {
        this.activity = activity;
        this.channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "solrodor/lan_pairing_network.v1");
        this.channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result reply) {
        TrackedResult result = new TrackedResult(reply, main);
        String method = call.method;
        if ("requestPermission".equals(method)) {
            main.post(new PluginReplyRunnable(this, result, activity, 3));
            return;
        }
        if (!"listen".equals(method) && !"connect".equals(method) && !"send".equals(method)
                && !"request".equals(method) && !"close".equals(method)) {
            result.notImplemented();
            return;
        }
        if (activity.checkSelfPermission(PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            result.error("permission_denied", "Local network access is not granted.", null);
            return;
        }
        if ("listen".equals(method)) {
            listen(call.argument("host"), call.argument("port"), result);
        } else if ("connect".equals(method)) {
            connect(call.argument("host"), call.argument("port"), call.argument("timeoutMs"), result);
        } else {
            Integer id = call.argument("socketId");
            ManagedSocket socket = id == null ? null : sockets.get(id);
            if ("close".equals(method)) {
                close(id, socket, result);
            } else if (socket == null) {
                result.error("unknown_socket", "No open socket has this id.", null);
            } else if ("send".equals(method)) {
                socket.writer.execute(new MultiArgDispatchRunnable(this, socket, null, result, (Map) call.arguments, 2));
            } else if (socket.requestPending.get()) {
                result.error("request_pending", "The socket is already waiting for an answer.", null);
            } else {
                Integer timeoutMs = call.argument("timeoutMs");
                socket.requestPending = new AtomicBoolean(true);
                socket.answered = new AtomicBoolean(false);
                socket.request = result;
                socket.writer.execute(new MultiArgDispatchRunnable(this, socket, timeoutMs == null ? 10_000 : timeoutMs,
                        result, (Map) call.arguments, 2));
            }
        }
    }

    /**
     * Binds to host, or to every interface when none is given; port 0 picks a free one.
     */
    private void listen(String host, Integer port, TrackedResult result) {
        ServerSocket server;
        try {
            server = new ServerSocket();
            server.bind(host == null ? new InetSocketAddress(port == null ? 0 : port)
                    : new InetSocketAddress(host, port == null ? 0 : port));
        } catch (IOException | IllegalArgumentException | SecurityException failure) {
            result.error("listen_failed", String.valueOf(failure.getMessage()), null);
            return;
        }
        int id = ids.incrementAndGet();
        listeners.put(id, server);
        io.execute(() -> {
            try {
                while (true) {
                    Socket accepted = server.accept();
                    main.post(new IndexedDispatchRunnable(2, new ManagedSocket(ids.incrementAndGet(), accepted), this));
                }
            } catch (IOException closed) {
                // The listener was closed.
            }
        });
        result.success(MapsKt.mapOf(new Pair<>("socketId", id), new Pair<>("port", server.getLocalPort())));
    }

    private void connect(String host, Integer port, Integer timeoutMs, TrackedResult result) {
        if (host == null || port == null) {
            result.error("invalid_arguments", "Host and port are required.", null);
            return;
        }
        int id = ids.incrementAndGet();
        io.execute(() -> {
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(host, port), timeoutMs == null ? 10_000 : timeoutMs);
                main.post(new IndexedDispatchRunnable(2, new ManagedSocket(id, socket), this));
                result.success(id);
            } catch (IOException | IllegalArgumentException failure) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                result.error("connect_failed", String.valueOf(failure.getMessage()), null);
            }
        });
    }

    private void close(Integer id, ManagedSocket socket, TrackedResult result) {
        ServerSocket server = id == null ? null : listeners.remove(id);
        if (socket == null && server == null) {
            result.error("unknown_socket", "No open socket has this id.", null);
            return;
        }
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
        }
        // The reader sees the socket close and reports it through handleSocketData.
        if (socket != null) socket.close();
        result.success(null);
    }

    /**
     * Takes a new connection into the bridge and starts reading its messages; each is posted to
     * the main thread, and the end of the stream is posted as null.
     */
    static void handleSocket(ManagedSocket socket, LanPairingNetworkBridge bridge) {
        if (bridge.disposed) {
            socket.close();
            return;
        }
        bridge.sockets.put(socket.id, socket);
        bridge.emit("socketOpened", socket.id, new Pair<>("remotePort", socket.socket.getPort()));
        bridge.io.execute(() -> {
            try {
                DataInputStream input = new DataInputStream(socket.socket.getInputStream());
                while (true) {
                    int length = input.readInt();
                    if (length < 0 || length > MAX_MESSAGE_BYTES) break;
                    byte[] message = new byte[length];
                    input.readFully(message);
                    bridge.main.post(new PluginReplyRunnable(bridge, socket, message, 2));
                }
            } catch (IOException closed) {
                // The peer or this side closed the socket.
            }
            bridge.main.post(new PluginReplyRunnable(bridge, socket, null, 2));
        });
    }

    /**
     * Runs on the socket's writer: writes the message, then answers a send at once, or starts the
     * timeout of a request, whose answer is the peer's next message.
     */
    static void handleSocketRequest(LanPairingNetworkBridge bridge, ManagedSocket socket, Integer timeoutMs,
                                    TrackedResult result, Map arguments) {
        Object bytes = arguments.get("bytes");
        try {
            if (!(bytes instanceof byte[]) || ((byte[]) bytes).length > MAX_MESSAGE_BYTES) {
                throw new IllegalArgumentException("A message of at most 1 MiB is required.");
            }
            socket.output.writeInt(((byte[]) bytes).length);
            socket.output.write((byte[]) bytes);
            socket.output.flush();
        } catch (IOException | IllegalArgumentException failure) {
            if (timeoutMs != null) socket.requestPending.set(false);
            result.error("send_failed", String.valueOf(failure.getMessage()), null);
            return;
        }
        if (timeoutMs == null) {
            result.success(null);
        } else {
            bridge.main.postDelayed(new MultiArgDispatchRunnable(socket.requestPending, socket.answered, bridge,
                    socket.id, result, 1), timeoutMs);
        }
    }

    /**
     * Main thread. A message answers the request waiting on its socket, or else becomes an event;
     * null means the socket closed, which also ends a waiting request.
     */
    static void handleSocketData(LanPairingNetworkBridge bridge, ManagedSocket socket, byte[] message) {
        if (message == null) {
            bridge.sockets.remove(socket.id);
            socket.close();
            completeIfPending(socket.requestPending, socket.answered, bridge, socket.id, socket.request);
            bridge.emit("socketClosed", socket.id);
        } else if (socket.requestPending.get()) {
            socket.answer = message;
            socket.answered.set(true);
            completeIfPending(socket.requestPending, socket.answered, bridge, socket.id, socket.request);
        } else {
            bridge.emit("socketData", socket.id, new Pair<>("bytes", message));
        }
    }

    /**
     * Main thread. Answers a request once, by whichever comes first: the peer's answer, the
     * socket closing, or the timeout.
     */
    static void completeIfPending(AtomicBoolean pending, AtomicBoolean answered, LanPairingNetworkBridge bridge,
                                  Integer socketId, TrackedResult result) {
        if (!pending.compareAndSet(true, false)) return;
        ManagedSocket socket = bridge.sockets.get(socketId);
        if (answered.get()) {
            result.success(socket.answer);
        } else if (socket == null) {
            result.error("socket_closed", "The socket closed before the answer came.", null);
        } else {
            result.error("timeout", "No answer came in time.", null);
        }
    }

    /**
     * Main thread. Granted at once when the permission is held; otherwise it is asked for and the
     * answer waits for onPermissionResult.
     */
    static void completeWithContext(LanPairingNetworkBridge bridge, TrackedResult result, Context context) {
        if (context.checkSelfPermission(PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            result.success(true);
        } else if (bridge.pendingPermission != null) {
            result.error("permission_pending", "A permission request is already running.", null);
        } else {
            bridge.pendingPermission = result;
            bridge.activity.requestPermissions(new String[]{PERMISSION}, PERMISSION_REQUEST_CODE);
        }
    }

    public void onPermissionResult(int requestCode, int[] grantResults) {
        TrackedResult pending = pendingPermission;
        if (requestCode != PERMISSION_REQUEST_CODE || pending == null) return;
        pendingPermission = null;
        pending.success(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }

    private void emit(String event, int socketId, Pair<String, Object>... extra) {
        Map<String, Object> payload = MapsKt.mutableMapOf(extra);
        payload.put("socketId", socketId);
        if (!disposed) channel.invokeMethod(event, payload);
    }

    /**
     * Closes every listener and socket and stops the worker threads; a waiting permission request
     * is failed.
     */
    public void dispose() {
        disposed = true;
        channel.setMethodCallHandler(null);
        for (ServerSocket server : listeners.values()) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
        }
        listeners.clear();
        for (ManagedSocket socket : sockets.values()) socket.close();
        sockets.clear();
        io.shutdownNow();
        if (pendingPermission != null) pendingPermission.error("disposed", "The bridge was disposed.", null);
        pendingPermission = null;
    }
}
