package com.solrodor.mobile;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs call-file lines through the launcher's session, as the start command does, and keeps what it printed. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    final List<String> out = new ArrayList<>();
    final AppLauncher.Session session = new AppLauncher.Session(out::add);

    /** Plays the lines and answers what they printed, one line each. */
    String play(String... lines) throws Exception {
        int from = out.size();
        for (String line : lines) session.play(line);
        return String.join("\n", out.subList(from, out.size()));
    }

    static void assertSaid(String printed, String... expected) {
        for (String line : expected) assertTrue("missing <" + line + "> in:\n" + printed, printed.contains(line));
    }
}
