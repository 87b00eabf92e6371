/*
 * Array views, slices and joins.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

import kotlin.collections.ArraysKt;

public final class ArrayHelpers {
    private ArrayHelpers() {
    }

    public static <T> List<T> asList(T[] array) {
        return Arrays.asList(array);
    }

    public static byte[] copyRange(byte[] array, int from, int to) {
        return Arrays.copyOfRange(array, from, to);
    }

    public static byte[] concat(byte[] first, byte[] second) {
        return ArraysKt.plus(first, second);
    }
}
