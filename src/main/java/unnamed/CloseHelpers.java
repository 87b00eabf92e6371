/*
 * Closes a resource after a failure, keeping a close error as suppressed by the first one.
 */
package unnamed;

import java.io.Closeable;

import kotlin.io.CloseableKt;

public final class CloseHelpers {
    private CloseHelpers() {
    }

    public static void closeFinally(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }
}
