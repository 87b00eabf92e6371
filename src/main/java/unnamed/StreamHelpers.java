/*
 * Copies the rest of one stream into another.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamHelpers {
    private StreamHelpers() {
    }

    public static long copyTo(InputStream input, OutputStream output) throws IOException {
        return input.transferTo(output);
    }
}
