/*
 * Decimal parsing that yields null instead of throwing.
 */
package unnamed;

import kotlin.text.StringsKt;

public final class NumberParsing {
    private NumberParsing() {
    }

    public static Long toLongOrNull(String value) {
        return StringsKt.toLongOrNull(value);
    }

    public static Integer toIntOrNull(String value) {
        return StringsKt.toIntOrNull(value);
    }
}
