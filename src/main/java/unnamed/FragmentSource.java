/*
 * The frames of one outgoing message that are still to be written, first in line first.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.List;

public final class FragmentSource extends ArrayDeque<byte[]> {
    public FragmentSource(List<byte[]> frames) {
        super(frames);
    }
}
