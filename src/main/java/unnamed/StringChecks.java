/*
 * Strips leading and trailing whitespace.
 */
package unnamed;

import kotlin.text.StringsKt;

public final class StringChecks {
    private StringChecks() {
    }

    public static CharSequence trim(String value) {
        return StringsKt.trim((CharSequence) value);
    }
}
