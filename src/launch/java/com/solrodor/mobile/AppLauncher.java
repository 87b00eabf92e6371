/*
 * The start: launches the real MainActivity under Robolectric and plays a call file given as
 * -Dcalls=FILE through the stand-in Flutter messenger, printing each reply and event as it comes.
 * Robolectric's shadows stand in for the device (speech engine, media decoder, content providers,
 * Bluetooth) and the lines below let the file act for them; the README lists the lines.
 */
package com.solrodor.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs as a JUnit test under Robolectric, so the Android framework classes used below are backed
 * by Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void play() throws Exception {
        // The call file path comes from a system property, e.g. -Dcalls=calls.txt; without it the
        // run stops before anything launches.
        String file = System.getProperty("calls");
        if (file == null) throw new IllegalArgumentException("Give the call file with -Dcalls=FILE");
        Session session = new Session(System.out::println);
        // Each line is played in file order; a line that throws ends the run, and the lines after
        // it are not played.
        for (String line : Files.readAllLines(Paths.get(file))) session.play(line);
    }

    /** One run of the app, fed line by line; everything it prints goes to out. */
    public static final class Session {
        private static final String FILES_AUTHORITY = "com.solrodor.launcher.files";
        /**
         * Matches "key":"value" or "key":number pairs in printed text. The value ends at the first
         * character outside letters, digits, underscore, dot, colon and hyphen, so
         * {"eventId":"ab-1","port":8080} records eventId=ab-1 and port=8080.
         */
        private static final java.util.regex.Pattern KEY_VALUE = java.util.regex.Pattern.compile("\"(\\w+)\":\"?([\\w.:-]+)");
        private final Consumer<String> out;
        /**
         * Null until the first launch; share and call launch with a plain MAIN intent when nothing
         * is running yet.
         */
        private ActivityController<MainActivity> controller;
        /** The last printed value of each key, such as eventId or port; a call's arguments name it as $key. */
        private final Map<String, String> seen = new LinkedHashMap<>();

        public Session(Consumer<String> out) {
            // Every printed line passes through here first, so any key a reply or event shows can
            // be used as $key in later call lines; a later value for the same key replaces the
            // earlier one.
            this.out = text -> {
                java.util.regex.Matcher value = KEY_VALUE.matcher(text);
                while (value.find()) seen.put(value.group(1), value.group(2));
                out.accept(text);
            };
            // The device's key store: a fresh one for each run.
            Security.removeProvider("AndroidKeyStore");
            Security.addProvider(new AndroidKeyStoreProvider());
        }

        /**
         * Only valid after a launch, since controller is null before it.
         */
        public MainActivity activity() {
            return controller.get();
        }

        public void play(String line) throws Exception {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) return;
            // At most four words: the fourth keeps the rest of the line, spaces included, so a
            // call's JSON arguments arrive whole in word[3].
            String[] word = line.split("\\s+", 4);
            // rest is everything after the command word; launch and share read it as JSON, and tts
            // splits it again.
            String rest = line.substring(word[0].length()).trim();
            switch (word[0]) {
                case "launch":
                    // A bare launch line starts the app as the home screen would; launch followed
                    // by JSON starts it with a share intent built from that JSON.
                    launch(rest.isEmpty() ? new Intent(Intent.ACTION_MAIN) : shareIntent(rest));
                    break;
                case "share":
                    if (controller == null) launch(new Intent(Intent.ACTION_MAIN));
                    // Delivers the share to the running activity as a new intent rather than
                    // starting another one.
                    controller.newIntent(shareIntent(rest));
                    break;
                case "call":
                    // Without a fourth word the arguments are the JSON text null, which value
                    // turns into a Java null.
                    call(word[1], word[2], word.length > 3 ? named(word[3]) : "null");
                    break;
                case "permission":
                    permission(word[1].equals("granted"));
                    break;
                case "wait":
                    run(Long.parseLong(word[1]));
                    break;
                case "destroy":
                    // Runs the activity through pause, stop and destroy in that order, the order
                    // the Android lifecycle requires.
                    controller.pause().stop().destroy();
                    out.accept("destroyed");
                    break;
                case "tts":
                    tts(word[1], rest.substring(word[1].length()).trim());
                    break;
                case "video":
                    // Splits on every space, since all the video words are single tokens.
                    video(line.split("\\s+"));
                    break;
                case "bluetooth":
                    // Any word other than on turns the adapter off.
                    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(word[1].equals("on"));
                    break;
                case "peer":
                    // At most five words, so the TEXT of peer write and peer notify may hold
                    // spaces.
                    peer(line.split("\\s+", 5));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown line: " + line);
            }
            run(20);
        }

        /**
         * Replaces each $key with the last value seen for it, trying keys in the order they were
         * first recorded, e.g. {"eventId":"$eventId"} becomes {"eventId":"ab-1"}; names never seen
         * stay as written.
         */
        private String named(String arguments) {
            for (Map.Entry<String, String> value : seen.entrySet()) {
                arguments = arguments.replace("$" + value.getKey(), value.getValue());
            }
            return arguments;
        }

        private void launch(Intent intent) {
            // setup() takes the activity through create, start, resume and visible before
            // returning.
            controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
            // From here on, each call the app makes toward Dart is printed as an event line and
            // answered with success and a null result.
            messenger().setDartSide((channel, call, reply) -> {
                out.accept("event " + channel + " " + call.method + " " + json(call.arguments));
                reply.success(null);
            });
            out.accept("launched");
        }

        private BinaryMessenger messenger() {
            return activity().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        }

        /** Calls a method as Dart would and waits up to two seconds for its answer. */
        private void call(String channel, String method, String arguments) throws Exception {
            if (controller == null) launch(new Intent(Intent.ACTION_MAIN));
            String name = channel + " " + method;
            // A one-element array, so the anonymous Result can flag the answer; a local boolean
            // could not be assigned from inside it.
            boolean[] answered = {false};
            // The argument text is parsed as any JSON value, then turned into channel values by
            // value.
            messenger().invokeFromDart(channel, method, value(new JSONTokener(arguments).nextValue()),
                    new MethodChannel.Result() {
                        @Override
                        public void success(Object result) {
                            answer(answered, "reply " + name + " " + json(result));
                        }

                        @Override
                        public void error(String code, String message, Object details) {
                            answer(answered, "error " + name + " " + code + ": " + message);
                        }

                        @Override
                        public void notImplemented() {
                            answer(answered, "notImplemented " + name);
                        }
                    });
            // Up to 200 rounds of run(10), about two seconds of both looper and real time. The
            // loop stops as soon as any of the three answers arrives, and nothing more is printed
            // if none does.
            for (int i = 0; i < 200 && !answered[0]; i++) run(10);
        }

        private void answer(boolean[] answered, String text) {
            answered[0] = true;
            out.accept(text);
        }

        /** Lets time pass on the main looper and in real time, so workers and timers both run. */
        private void run(long millis) throws InterruptedException {
            // Steps of 5 ms each; a length that is not a multiple of 5 rounds up, so run(12) takes
            // three steps, 15 ms.
            for (long spent = 0; spent < millis; spent += 5) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
                // The real sleep gives other threads time to finish and post back, which advancing
                // the looper clock alone would not.
                Thread.sleep(5);
            }
            // Runs whatever became due on the main looper after the last step, such as posts made
            // during the final sleep.
            shadowOf(Looper.getMainLooper()).idle();
        }

        /** Answers the activity's last permission request, granting or refusing all it asked for. */
        private void permission(boolean granted) {
            // Uses the most recent request the activity made, so a permission line must follow a
            // call that asked.
            ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
            // A new int array holds zeros, which is PERMISSION_GRANTED; a refusal fills it with
            // -1, PERMISSION_DENIED.
            int[] results = new int[request.requestedPermissions.length];
            if (granted) {
                // Granting on the application also lets later permission checks pass;
                // FriendBlePlugin checks them before every call except requestPermissions.
                shadowOf(activity().getApplication()).grantPermissions(request.requestedPermissions);
            } else {
                java.util.Arrays.fill(results, -1);
            }
            // As the system's answer does, this ends the request, so that the next one is asked.
            org.robolectric.util.ReflectionHelpers.setField(activity(), "mHasCurrentPermissionsRequest", false);
            // The results go straight to the activity, as the system would deliver them, with the
            // request's own code and permission list.
            activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }

        /** tts init [LANGUAGE...] | tts fail | tts error ID | tts stop ID: the speech engine's side. */
        private void tts(String what, String argument) {
            // Acts on the engine the app created most recently.
            TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
            ShadowTextToSpeech shadow = shadowOf(engine);
            switch (what) {
                case "init":
                    // Each tag, such as en-US, is marked available before init reports success;
                    // the empty piece left by a bare "tts init" is skipped.
                    for (String tag : argument.split("\\s+")) {
                        if (!tag.isEmpty()) ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag(tag));
                    }
                    shadow.getOnInitListener().onInit(TextToSpeech.SUCCESS);
                    break;
                case "fail":
                    shadow.getOnInitListener().onInit(TextToSpeech.ERROR);
                    break;
                case "error":
                    // The argument is the utterance id the app gave when it spoke.
                    shadow.getUtteranceProgressListener().onError(argument);
                    break;
                default:
                    // stop and any other word end here; true reports the utterance as interrupted.
                    shadow.getUtteranceProgressListener().onStop(argument, true);
            }
        }

        /**
         * video PATH WIDTH HEIGHT DURATION_MS MAX_DIMENSION [ROTATION]: what the decoder finds in
         * that file, with its frame scaled to fit MAX_DIMENSION as the poster call asks.
         */
        private void video(String[] word) {
            String path = word[1];
            int width = Integer.parseInt(word[2]);
            int height = Integer.parseInt(word[3]);
            // The metadata values are the words as written, and the rotation defaults to 0 when
            // the line has no sixth number.
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, word[2]);
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, word[3]);
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, word[4]);
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION,
                    word.length > 6 ? word[6] : "0");
            int size = Integer.parseInt(word[5]);
            // The frame fits a square of MAX_DIMENSION without being enlarged: 1920x1080 with 320
            // gives scale 1/6 and a 320x180 frame, while 200x100 with 320 keeps scale 1.
            float scale = Math.min(1f, Math.min(size / (float) width, size / (float) height));
            // At least one pixel each way, so a very thin video still gives a valid bitmap.
            Bitmap frame = Bitmap.createBitmap(Math.max(1, Math.round(width * scale)),
                    Math.max(1, Math.round(height * scale)), Bitmap.Config.ARGB_8888);
            frame.eraseColor(0xFF3366CC);
            // Videos longer than 200 ms get their frame at 100,000 microseconds, shorter ones at
            // time 0; the frame is registered only for that time and a size-by-size request.
            long timeUs = Long.parseLong(word[4]) > 200 ? 100_000L : 0L;
            ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(path), timeUs, size, size, frame);
        }

        /**
         * The other phone: peer found ADDRESS TOKEN | peer connected ADDRESS | peer write ADDRESS MTU
         * TEXT | peer raw ADDRESS BASE64 | peer notify ADDRESS MTU TEXT | peer leaves ADDRESS | peer
         * serviceAdded.
         */
        private void peer(String[] word) {
            BluetoothManager manager = activity().getSystemService(BluetoothManager.class);
            BluetoothAdapter adapter = manager.getAdapter();
            // The serviceAdded form has no address, so device is null there.
            BluetoothDevice device = word.length > 2 ? adapter.getRemoteDevice(word[2]) : null;
            switch (word[1]) {
                case "found": {
                    byte[] token = word[3].getBytes(StandardCharsets.UTF_8);
                    // One advertising data structure: a length byte counting the type, the 16-byte
                    // UUID and the token, then type 0x21 for 128-bit service data, the UUID
                    // little-endian and the token. For token abc the length is 20 and the array is
                    // 22 bytes, and the last byte stays 0 to end the record.
                    ByteBuffer record = ByteBuffer.allocate(18 + token.length + 1).order(ByteOrder.LITTLE_ENDIAN)
                            .put((byte) (17 + token.length)).put((byte) 0x21)
                            .putLong(FriendBlePlugin.SERVICE_UUID.getLeastSignificantBits())
                            .putLong(FriendBlePlugin.SERVICE_UUID.getMostSignificantBits()).put(token);
                    ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -50,
                            System.nanoTime());
                    // The scanner shadow only replays results when a scan starts: running scans hear it here.
                    for (ShadowBluetoothLeScanner.ScanParams scan
                            : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
                        // A result reaches only scans with a filter that accepts it; a scan
                        // started with no filters never hears it, since anyMatch on an empty list
                        // is false.
                        if (scan.scanFilters().stream().anyMatch(filter -> filter.matches(result))) {
                            scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                        }
                    }
                    break;
                }
                case "connected": {
                    // The first GATT the app opened to this address, so the app must have
                    // connected to the peer before this line.
                    BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
                    ShadowBluetoothGatt shadow = shadowOf(gatt);
                    BluetoothGattService service = peerService();
                    // Gives the later service discovery a service with the message characteristic
                    // and its client config descriptor; FriendBleClientCallback closes the link
                    // when that descriptor is missing.
                    shadow.addDiscoverableService(service);
                    shadow.allowCharacteristicNotification(service.getCharacteristic(FriendBlePlugin.MESSAGE_UUID));
                    // Goes to FriendBleClientCallback, which posts it to the main thread.
                    shadow.getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                            BluetoothProfile.STATE_CONNECTED);
                    break;
                }
                case "write":
                case "notify": {
                    // The TEXT is cut into frames that fit MTU bytes each; the message id is the
                    // low 31 bits of the clock, so it is never negative.
                    List<byte[]> frames = FragmentCodec.INSTANCE.fragment(word[4].getBytes(StandardCharsets.UTF_8),
                            Integer.parseInt(word[3]), (int) (System.nanoTime() & 0x7fffffff));
                    // Each frame goes out in order as a separate write or notification.
                    for (byte[] frame : frames) peerFrame(word[1], device, frame);
                    break;
                }
                case "raw":
                    // The bytes go unchanged to the server as one write, so a line can send a
                    // frame the codec would never make and show how the reassembler answers.
                    peerFrame("write", device, Base64.getDecoder().decode(word[3]));
                    break;
                case "leaves":
                    // The peer is reported gone both to the app's server and to each client
                    // connection the app opened to it.
                    server().getGattServerCallback().onConnectionStateChange(device, BluetoothGatt.GATT_SUCCESS,
                            BluetoothProfile.STATE_DISCONNECTED);
                    for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
                        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                                BluetoothProfile.STATE_DISCONNECTED);
                    }
                    break;
                default: {
                    BluetoothGattService service = new BluetoothGattService(FriendBlePlugin.SERVICE_UUID,
                            BluetoothGattService.SERVICE_TYPE_PRIMARY);
                    // Reports to the app's server that its service was added, the point at which
                    // start's own comment says advertising begins.
                    server().getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, service);
                }
            }
        }

        private org.robolectric.shadows.ShadowBluetoothGattServer server() throws IllegalStateException {
            // The plugin is read from MainActivity's friendBle field, and its server is set only
            // by a successful start call.
            FriendBlePlugin plugin = (FriendBlePlugin) field(activity(), "friendBle");
            return shadowOf(plugin.server);
        }

        private void peerFrame(String how, BluetoothDevice device, byte[] frame) {
            // A fresh characteristic with the app's message UUID; the client handler tells frames
            // apart by that UUID, not by object.
            BluetoothGattCharacteristic message = peerService().getCharacteristic(FriendBlePlugin.MESSAGE_UUID);
            if (how.equals("write")) {
                // Request id 1, not a prepared write, a response needed, offset 0, with the frame
                // as the value.
                server().notifyOnCharacteristicWriteRequest(device, 1, message, false, true, 0, frame);
            } else {
                BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
                // Notifies the first client connection to this device, so notify also needs
                // connect and connected lines first.
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, message, frame);
            }
        }

        /**
         * Mirrors the message characteristic that start builds, with its client config descriptor,
         * but without the token characteristic.
         */
        private static BluetoothGattService peerService() {
            BluetoothGattService service = new BluetoothGattService(FriendBlePlugin.SERVICE_UUID,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic message = new BluetoothGattCharacteristic(FriendBlePlugin.MESSAGE_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            message.addDescriptor(new BluetoothGattDescriptor(FriendBlePlugin.CLIENT_CONFIG_UUID,
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(message);
            return service;
        }

        private static Object field(Object owner, String name) {
            try {
                // getDeclaredField finds fields of the object's own class only, not those it
                // inherits.
                java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (ReflectiveOperationException missing) {
                // A missing or unreadable field ends the line with an IllegalStateException.
                throw new IllegalStateException(missing);
            }
        }

        /**
         * {"action": "send" or "sendMultiple", "text", "type", "files": [paths], "uris": [uris]};
         * each file is served to the app as a content URI that this launcher backs.
         */
        private Intent shareIntent(String text) throws Exception {
            JSONObject share = new JSONObject(text);
            // Any action other than sendMultiple, or no action, builds a single ACTION_SEND.
            boolean multiple = "sendMultiple".equals(share.optString("action"));
            Intent intent = new Intent(multiple ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
            if (share.has("text")) intent.putExtra(Intent.EXTRA_TEXT, share.getString("text"));
            if (share.has("type")) intent.setType(share.getString("type"));
            ArrayList<Uri> uris = new ArrayList<>();
            JSONArray files = share.optJSONArray("files");
            for (int i = 0; files != null && i < files.length(); i++) {
                String path = files.getString(i);
                Uri uri = Uri.parse("content://" + FILES_AUTHORITY + "/" + i + "/" + Uri.encode(path));
                shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                        .registerInputStreamSupplier(uri, () -> {
                            try {
                                return new FileInputStream(path);
                            } catch (FileNotFoundException missing) {
                                throw new UncheckedIOException(missing);
                            }
                        });
                uris.add(uri);
            }
            JSONArray raw = share.optJSONArray("uris");
            // These URIs are passed as written, with nothing registered behind them.
            for (int i = 0; raw != null && i < raw.length(); i++) uris.add(Uri.parse(raw.getString(i)));
            if (multiple) {
                // A multiple share always gets the list, even when it is empty.
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            } else if (!uris.isEmpty()) {
                // A single share carries only the first URI; any others are dropped.
                intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            }
            return intent;
        }

        /** JSON to channel values: objects become maps, and strings that start with b64: bytes. */
        static Object value(Object json) {
            // JSON null becomes Java null at every depth, since value recurses into maps and
            // lists.
            if (json == JSONObject.NULL) return null;
            if (json instanceof JSONObject) {
                Map<String, Object> map = new LinkedHashMap<>();
                for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, value(((JSONObject) json).opt(key)));
                }
                return map;
            }
            if (json instanceof JSONArray) {
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(value(((JSONArray) json).opt(i)));
                return list;
            }
            // A string starting with b64: becomes the bytes decoded from the rest, the way byte
            // arrays travel on the channel; numbers and booleans pass through as org.json parsed
            // them.
            if (json instanceof String && ((String) json).startsWith("b64:")) {
                return Base64.getDecoder().decode(((String) json).substring(4));
            }
            return json;
        }

        /** Channel values to JSON text, bytes as b64: strings. */
        static String json(Object value) {
            Object json = toJson(value);
            // A bare string result is quoted, so a reply of abc prints as "abc"; maps and lists
            // print as compact JSON, and null prints as null.
            return json instanceof String ? JSONObject.quote((String) json) : String.valueOf(json);
        }

        private static Object toJson(Object value) {
            if (value == null) return JSONObject.NULL;
            // Bytes print as a b64: string, the form value reads back, so a printed byte value can
            // be pasted into a later call.
            if (value instanceof byte[]) return "b64:" + Base64.getEncoder().encodeToString((byte[]) value);
            if (value instanceof Map) {
                JSONObject object = new JSONObject();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    try {
                        // Keys are turned into text with String.valueOf, so a key that is not a
                        // string prints as its text.
                        object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
                    } catch (org.json.JSONException impossible) {
                        throw new IllegalStateException(impossible);
                    }
                }
                return object;
            }
            if (value instanceof List) {
                JSONArray array = new JSONArray();
                for (Object item : (List<?>) value) array.put(toJson(item));
                return array;
            }
            // Strings, numbers and booleans go to org.json as they are.
            return value;
        }
    }
}
