/*
 * Plays one session from launch to destroy across the five channels its calls name. It checks that
 * an unknown method, a call with missing arguments and a question for a share that was never given
 * each get their own answer. It also checks that a share sent while running arrives as an event
 * and that granted permissions come back as true.
 */
package com.solrodor.mobile;

import org.junit.Test;

public class AppStartTest extends AppTest {
    @Test
    public void everyChannelAnswersSharesAndPermissionsArriveAndDestroyDisposes() throws Exception {
        // assertSaid only checks that each expected text appears somewhere, so order is tested
        // only inside one string: the last one asks that notImplemented follows destroyed
        // directly. friend_ble answers the unknown method with permission_denied before its
        // permissions are granted, yet with notImplemented after destroy. The listen reply is
        // matched without its closing brace so that further fields may follow.
        assertSaid(play(
                        "launch",
                        "call com.solrodor.mobile/agent_read_aloud other",
                        "call com.solrodor.mobile/video_preview extractPoster {}",
                        "call com.solrodor.mobile/share_receive takeInitialShare",
                        "call solrodor/lan_pairing_storage.v1 other",
                        "call com.solrodor.mobile/friend_ble other",
                        "call solrodor/lan_pairing_network.v1 other",
                        "share {\"action\":\"send\",\"text\":\"a note\",\"type\":\"text/plain\"}",
                        "call com.solrodor.mobile/friend_ble requestPermissions",
                        "permission granted",
                        "call solrodor/lan_pairing_network.v1 requestPermission",
                        "permission granted",
                        "call solrodor/lan_pairing_network.v1 listen {\"host\":\"127.0.0.1\",\"port\":0}",
                        "destroy",
                        "call com.solrodor.mobile/friend_ble other"),
                "launched",
                "notImplemented com.solrodor.mobile/agent_read_aloud other",
                "error com.solrodor.mobile/video_preview extractPoster invalid_arguments",
                "reply com.solrodor.mobile/share_receive takeInitialShare null",
                "notImplemented solrodor/lan_pairing_storage.v1 other",
                "error com.solrodor.mobile/friend_ble other permission_denied",
                "notImplemented solrodor/lan_pairing_network.v1 other",
                "event com.solrodor.mobile/share_receive shareReceived",
                "\"a note\"",
                "reply com.solrodor.mobile/friend_ble requestPermissions true",
                "reply solrodor/lan_pairing_network.v1 requestPermission true",
                "reply solrodor/lan_pairing_network.v1 listen {\"socketId\":1",
                "destroyed\nnotImplemented com.solrodor.mobile/friend_ble other");
    }
}
