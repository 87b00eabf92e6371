/*
 * Drives the read-aloud channel against a scripted text-to-speech engine, in which tts lines
 * finish or fail its start-up and report an error or a stop for an utterance. The tests check the
 * replies and utterance events, and that speech or configuration is refused before configure,
 * after a failed start-up, after destroy and when a second language is asked for.
 */
package com.solrodor.mobile;

import org.junit.Test;

public class ReadAloudTest extends AppTest {
    private static final String CALL = "call com.solrodor.mobile/agent_read_aloud ";
    private static final String EVENT = "event com.solrodor.mobile/agent_read_aloud ";

    @Test
    public void speaksAndReportsEachUtterance() throws Exception {
        // The engine's start-up finishes when the tts init line plays, and each speak then replies
        // true. u2's failure comes as an error event with a fixed message, and stopping while u2
        // is current comes as a cancelled event for it.
        assertSaid(play(
                        CALL + "configure {\"language\":\"en-US\"}",
                        "tts init en-US",
                        CALL + "speak {\"text\":\"Hello.\",\"utterance_id\":\"u1\"}",
                        CALL + "speak {\"text\":\"Again.\",\"utterance_id\":\"u2\"}",
                        "tts error u2",
                        CALL + "stop",
                        "tts stop u2"),
                "reply com.solrodor.mobile/agent_read_aloud configure null",
                "reply com.solrodor.mobile/agent_read_aloud speak true",
                EVENT + "completed {\"utterance_id\":\"u1\"",
                EVENT + "error {\"utterance_id\":\"u2\",\"message\":\"System text-to-speech failed.\"}",
                EVENT + "cancelled {\"utterance_id\":\"u2\"");
    }

    @Test
    public void refusesSpeechWithoutEngineAndAfterFailedOrAbandonedInit() throws Exception {
        // A speak before any configure fails with invalid_speech. A failed start-up fails the
        // pending configure with its message, and the next configure is refused on the line
        // straight after.
        assertSaid(play(
                        CALL + "speak {\"text\":\"Too soon.\",\"utterance_id\":\"u1\"}",
                        CALL + "configure {}",
                        "tts fail",
                        CALL + "configure {\"language\":\"en-US\"}"),
                "error com.solrodor.mobile/agent_read_aloud speak invalid_speech",
                "error com.solrodor.mobile/agent_read_aloud configure tts_unavailable: System text-to-speech is unavailable."
                        + "\nerror com.solrodor.mobile/agent_read_aloud configure tts_unavailable");
        // A fresh session: destroying it while start-up is still pending fails that configure with
        // disposed.
        AppTest other = new AppTest() { };
        assertSaid(other.play(CALL + "configure {}", "destroy"),
                "error com.solrodor.mobile/agent_read_aloud configure disposed");
        AppTest ready = new AppTest() { };
        // After the de-DE start-up has finished, a configure asking for fr-FR is refused with
        // tts_unavailable, on the line directly after the first configure's null reply.
        assertSaid(ready.play(CALL + "configure {\"language\":\"de-DE\"}", "tts init de-DE",
                        CALL + "configure {\"language\":\"fr-FR\"}"),
                "reply com.solrodor.mobile/agent_read_aloud configure null"
                        + "\nerror com.solrodor.mobile/agent_read_aloud configure tts_unavailable");
    }
}
