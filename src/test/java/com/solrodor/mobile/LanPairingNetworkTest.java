/*
 * Drives the LAN pairing network channel over real loopback sockets. pair() grants permission,
 * listens, connects to the listener and waits, and the tests then send, request and close by
 * socket id. Listening gives socket 1, as the close call in pairsTalksAndCloses and the listen
 * reply in AppStartTest show, and the two ends of the one connection are 2 and 3.
 */
package com.solrodor.mobile;

import org.junit.Test;

public class LanPairingNetworkTest extends AppTest {
    private static final String CALL = "call solrodor/lan_pairing_network.v1 ";
    private static final String REPLY = "reply solrodor/lan_pairing_network.v1 ";
    private static final String ERROR = "error solrodor/lan_pairing_network.v1 ";
    private static final String EVENT = "event solrodor/lan_pairing_network.v1 ";

    /** Listens on loopback and connects to it: socket 2 is the caller's end, 3 the accepted one. */
    private String pair() throws Exception {
        // Port 0 leaves the choice to the system, so the connect call names the port as $port; the
        // wait gives the accept time to land before the next call.
        return play(CALL + "requestPermission", "permission granted",
                CALL + "listen {\"host\":\"127.0.0.1\",\"port\":0}",
                CALL + "connect {\"host\":\"127.0.0.1\",\"port\":$port}", "wait 100");
    }

    private static String send(int socket, String b64, String call) {
        // Every send or request built here carries a 3000 ms timeout; b64 is the payload text that
        // goes after the b64: prefix.
        return CALL + call + " {\"socketId\":" + socket + ",\"bytes\":\"b64:" + b64 + "\",\"timeoutMs\":3000}";
    }

    @Test
    public void pairsTalksAndCloses() throws Exception {
        // connect answers with socket 2, while the accepted end shows up as a socketOpened event
        // for socket 3.
        assertSaid(pair(), REPLY + "connect 2", EVENT + "socketOpened", "\"socketId\":3}");
        // Bytes sent on either end arrive as socketData on the other, and a request on 2 is
        // answered by what 3 sends next, returned as its reply. Socket 9 was never opened, so that
        // send fails with unknown_socket. Closing 3 brings socketClosed events for both ends, and
        // closing listener 1 replies null; the trailing \n checks that nothing follows on that
        // line.
        assertSaid(play(send(2, "b25l", "send"), send(2, "dHdv", "send"), send(3, "YmFjaw==", "send"),
                        send(3, "YWdhaW4=", "send"), "wait 100", send(2, "YXNr", "request"), send(3, "eWVz", "send"),
                        send(9, "aGk=", "send"), CALL + "other", CALL + "close {\"socketId\":3}", "wait 100",
                        CALL + "close {\"socketId\":1}"),
                EVENT + "socketData {\"bytes\":\"b64:b25l\",\"socketId\":3}",
                EVENT + "socketData {\"bytes\":\"b64:dHdv\",\"socketId\":3}",
                EVENT + "socketData {\"bytes\":\"b64:YmFjaw==\",\"socketId\":2}",
                EVENT + "socketData {\"bytes\":\"b64:YWdhaW4=\",\"socketId\":2}",
                REPLY + "request \"b64:eWVz\"",
                ERROR + "send unknown_socket",
                "notImplemented solrodor/lan_pairing_network.v1 other",
                EVENT + "socketClosed {\"socketId\":2}", EVENT + "socketClosed {\"socketId\":3}",
                REPLY + "close null\n");
    }

    @Test
    public void refusedPermissionStopsListening() throws Exception {
        // A denied permission answers false, and a later listen fails with permission_denied.
        assertSaid(play(CALL + "requestPermission", "permission denied", CALL + "listen {\"port\":0}"),
                REPLY + "requestPermission false", ERROR + "listen permission_denied");
    }

    @Test
    public void aRequestEndsByTimeoutOrByThePeerClosing() throws Exception {
        pair();
        // The first request waits 100 ms without an answer and fails with timeout. The second is
        // still waiting when socket 3 is closed, so it fails with socket_closed and socket 2
        // reports socketClosed; the 200 ms wait leaves time for both.
        assertSaid(play(CALL + "request {\"socketId\":2,\"bytes\":\"b64:YXNr\",\"timeoutMs\":100}",
                        send(2, "YWdhaW4=", "request"), CALL + "close {\"socketId\":3}", "wait 200"),
                ERROR + "request timeout", ERROR + "request socket_closed", EVENT + "socketClosed {\"socketId\":2}");
    }
}
