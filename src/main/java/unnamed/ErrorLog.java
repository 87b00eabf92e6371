/*
 * Logs a failed requirement; the caller then yields null.
 */
package unnamed;

import android.util.Log;

public final class ErrorLog {
    private ErrorLog() {
    }

    public static void fail(String message) {
        Log.e("ErrorLog", message);
    }
}
