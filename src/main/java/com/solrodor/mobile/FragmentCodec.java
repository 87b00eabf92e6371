/*
 * Splits a payload of up to 65,536 bytes into at most 512 frames, each a 15-byte header followed
 * by a slice of the payload, so every frame fits within mtuPayloadBytes; a size outside these
 * limits is passed to ErrorLog.fail and yields null.
 */
package com.solrodor.mobile;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import unnamed.ErrorLog;

final class FragmentCodec {
    public static final FragmentCodec INSTANCE = new FragmentCodec();
    private static final int HEADER_BYTES = 15;
    private static final int MAX_FRAGMENTS = 512;

    private FragmentCodec() {
    }

    public final List<byte[]> fragment(byte[] bytes, int mtuPayloadBytes, int messageId) {
        if (bytes.length > 65_536 || mtuPayloadBytes <= HEADER_BYTES) {
            ErrorLog.fail("Failed requirement.");
            return null;
        }
        int usable = mtuPayloadBytes - HEADER_BYTES;
        // Ceiling division with a floor of 1: 1,000 bytes with mtuPayloadBytes 200 give usable 185
        // and count 1184 / 185 = 6, the last frame carrying 75 bytes, while an empty payload still
        // yields one header-only frame.
        int count = Math.max(1, ((bytes.length + usable) - 1) / usable);
        if (count > MAX_FRAGMENTS) {
            ErrorLog.fail("Failed requirement.");
            return null;
        }
        ArrayList<byte[]> output = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            int start = Math.min(index * usable, bytes.length);
            int end = Math.min(start + usable, bytes.length);
            // Header: magic "WN", version, message id, fragment index, fragment count, total length.
            byte[] fragment = ByteBuffer.allocate(HEADER_BYTES + (end - start))
                    .put((byte) 'W')
                    .put((byte) 'N')
                    .put((byte) 1)
                    .putInt(messageId)
                    .putShort((short) index)
                    .putShort((short) count)
                    .putInt(bytes.length)
                    .put(bytes, start, end - start)
                    .array();
            output.add(fragment);
        }
        return output;
    }
}
