/*
 * Drives the friend_ble channel against a Bluetooth LE peer scripted by peer lines; connect()
 * plays the shared setup of permissions, start, scan and connection, and most tests go on from
 * there. Messages from the peer are built with FragmentCodec by frames(), and an outgoing one is
 * checked against the bytes the Robolectric GATT shadow last saw written. The tests cover a
 * multi-frame send, frames from the peer in reverse order, a refused frame, a failed scan, refused
 * permissions and a peer that leaves mid-message.
 */
package com.solrodor.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class FriendBleTest extends AppTest {
    private static final String PEER = "11:22:33:44:55:66";
    private static final String CALL = "call com.solrodor.mobile/friend_ble ";
    private static final String EVENT = "event com.solrodor.mobile/friend_ble event ";
    /**
     * 57 ASCII bytes, so it cannot fit in a single twenty-byte frame.
     */
    private static final byte[] LONG = "A message that needs more than one frame of twenty bytes.".getBytes(StandardCharsets.UTF_8);

    private String connect() throws Exception {
        // Played in this order: the peer's found line follows the scan call, and connect names the
        // same address the peer was found under.
        return play("bluetooth on", CALL + "requestPermissions", "permission granted",
                CALL + "start {\"token\":\"b64:dG9r\"}", "peer serviceAdded", CALL + "scan",
                "peer found " + PEER + " friend", CALL + "connect {\"peerId\":\"" + PEER + "\"}", "peer connected " + PEER);
    }

    /** The frames of a message from the peer, as peer raw lines. */
    private static String[] frames(byte[] message, int size) {
        // Frames keep FragmentCodec's order, one peer raw line each, with the frame in standard
        // Base64.
        List<byte[]> frames = FragmentCodec.INSTANCE.fragment(message, size, 7);
        String[] lines = new String[frames.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = "peer raw " + PEER + " " + Base64.getEncoder().encodeToString(frames.get(i));
        }
        return lines;
    }

    private static String b64(byte[] bytes) {
        // Escapes / as \/ because the printed JSON writes slashes that way, as the poster bytes in
        // VideoPreviewTest also show; inside a call's JSON the escape still reads as /.
        return "b64:" + Base64.getEncoder().encodeToString(bytes).replace("/", "\\/");
    }

    @Test
    public void findsConnectsSendsAndReceives() throws Exception {
        assertSaid(connect(), "reply com.solrodor.mobile/friend_ble requestPermissions true",
                EVENT + "{\"rssi\":-50,\"token\":\"b64:ZnJpZW5k\",\"type\":\"peerFound\"",
                EVENT + "{\"type\":\"connected\",\"peerId\":\"" + PEER + "\"}");
        // 1200 bytes counting 0 to 255 and wrapping round, more than the 514 payload bytes of one
        // frame named below.
        byte[] big = new byte[1200];
        for (int i = 0; i < big.length; i++) big[i] = (byte) i;
        // The peer writes LONG in twenty-byte pieces and then sends a raw frame that is expected
        // to be refused. The send replies null, the joined message comes back as one event with
        // LONG's bytes, and the bad frame gives frameRejected.
        assertSaid(play(CALL + "send {\"peerId\":\"" + PEER + "\",\"bytes\":\"" + b64(big) + "\"}",
                        "peer write " + PEER + " 20 " + new String(LONG, StandardCharsets.UTF_8),
                        "peer raw " + PEER + " AAAA"),
                "reply com.solrodor.mobile/friend_ble send null",
                EVENT + "{\"bytes\":\"" + b64(LONG) + "\",\"type\":\"message\"",
                EVENT + "{\"type\":\"frameRejected\"");
        // The answer came once the last of the message's frames, of 514 payload bytes each, was written.
        List<byte[]> sent = FragmentCodec.INSTANCE.fragment(big, 517 - 3, 1);
        // Compares the last fragment of big with what the first shadowed GATT connection to PEER
        // last had written.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertArrayEquals(sent.get(sent.size() - 1),
                shadowOf(shadowOf(adapter.getRemoteDevice(PEER)).getBluetoothGatts().get(0)).getLatestWrittenBytes());
    }

    @Test
    public void refusedPermissionsStopEveryCall() throws Exception {
        // Runs without connect(): a denied request answers false, and the scan after it fails with
        // permission_denied.
        assertSaid(play("bluetooth on", CALL + "requestPermissions", "permission denied", CALL + "scan"),
                "reply com.solrodor.mobile/friend_ble requestPermissions false",
                "error com.solrodor.mobile/friend_ble scan permission_denied");
    }

    @Test
    public void joinsFramesInAnyOrderAndReportsAFailedScan() throws Exception {
        connect();
        String[] frames = frames(LONG, 20);
        // Reversed, so the last frame comes first; the message event must still carry LONG whole.
        java.util.Collections.reverse(java.util.Arrays.asList(frames));
        // The plugin is read from the activity's friendBle field so that its scanCallback can be
        // failed directly with SCAN_FAILED_INTERNAL_ERROR; the scanFailed event is then looked for
        // in the output of the frames that follow.
        FriendBlePlugin plugin = ReflectionHelpers.getField(session.activity(), "friendBle");
        plugin.scanCallback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        assertSaid(play(frames), EVENT + "{\"bytes\":\"" + b64(LONG) + "\",\"type\":\"message\"",
                EVENT + "{\"type\":\"scanFailed\"");
    }

    @Test
    public void aLeavingPeerDropsItsPartMessageAndLink() throws Exception {
        connect();
        String[] frames = frames(LONG, 20);
        // Only the first frame arrives before the peer leaves, which leaves a part message behind.
        play(frames[0], "peer leaves " + PEER);
        // The first slot becomes a send, so the remaining frames follow a call that must fail with
        // not_connected, and they must not complete the dropped part into a message event.
        frames[0] = CALL + "send {\"peerId\":\"" + PEER + "\",\"bytes\":\"b64:aGk=\"}";
        String printed = play(frames);
        // The disconnected event was printed while the earlier lines played, so it is looked for
        // in the whole output rather than in printed.
        assertSaid(out.toString(), EVENT + "{\"type\":\"disconnected\"");
        assertSaid(printed, "error com.solrodor.mobile/friend_ble send not_connected");
        assertFalse(printed, printed.contains("\"type\":\"message\""));
    }
}
