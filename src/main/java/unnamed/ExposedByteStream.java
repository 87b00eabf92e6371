/*
 * A byte stream whose buffer can be read without a copy.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class ExposedByteStream extends ByteArrayOutputStream {
    public ExposedByteStream(int size) {
        super(size);
    }

    public byte[] getBuffer() {
        return buf;
    }
}
