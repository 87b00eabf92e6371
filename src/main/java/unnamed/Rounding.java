/*
 * Rounds half up to the nearest int.
 */
package unnamed;

import kotlin.math.MathKt;

public final class Rounding {
    private Rounding() {
    }

    public static int roundToInt(float value) {
        return MathKt.roundToInt(value);
    }
}
