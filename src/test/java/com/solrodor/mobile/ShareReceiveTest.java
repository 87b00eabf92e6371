/*
 * Drives the share_receive channel. A text share given at launch is taken back with
 * takeInitialShare, later shares arrive as shareReceived events, and attachments are read by share
 * id and index until the share is discarded. It also checks that empty, file-URI and oversized
 * text shares are refused with a reason.
 */
package com.solrodor.mobile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;

public class ShareReceiveTest extends AppTest {
    private static final String CALL = "call com.solrodor.mobile/share_receive ";
    private static final String ERROR = "error com.solrodor.mobile/share_receive ";

    private String twoFiles() throws Exception {
        // Two temp files holding hello and world, listed in one sendMultiple share; their paths go
        // into the JSON as they are.
        File first = File.createTempFile("share", ".txt");
        File second = File.createTempFile("share", ".txt");
        Files.write(first.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        Files.write(second.toPath(), "world".getBytes(StandardCharsets.UTF_8));
        return "share {\"action\":\"sendMultiple\",\"type\":\"text/plain\",\"files\":[\"" + first + "\",\"" + second + "\"]}";
    }

    @Test
    public void receivesTextAtLaunchAndFilesLater() throws Exception {
        // Index 0 previews the first file and index 1 reads the second, each answered as Base64 of
        // hello and world; discardAllShares then replies null.
        assertSaid(play(
                        "launch {\"action\":\"send\",\"text\":\"hi there\",\"type\":\"text/plain\"}",
                        CALL + "takeInitialShare",
                        twoFiles(),
                        CALL + "readAttachmentPreview {\"eventId\":\"$eventId\",\"attachmentIndex\":0}",
                        CALL + "readAttachmentBytes {\"eventId\":\"$eventId\",\"attachmentIndex\":1}",
                        CALL + "discardAllShares"),
                "\"text\":\"hi there\"",
                "event com.solrodor.mobile/share_receive shareReceived",
                "\"action\":\"sendMultiple\"",
                "readAttachmentPreview \"b64:aGVsbG8=\"",
                "readAttachmentBytes \"b64:d29ybGQ=\"",
                "reply com.solrodor.mobile/share_receive discardAllShares null");
    }

    @Test
    public void rejectsEmptyNonContentAndOversizedSharesAndGoneAttachments() throws Exception {
        StringBuilder longText = new StringBuilder();
        // Builds 65537 characters, one more than 64 * 1024, which is reported as text_too_large.
        for (int i = 0; i <= 64 * 1024; i++) longText.append('x');
        // A send with no text or files gives empty_share, and one carrying a file: URI gives
        // invalid_share. Index 2 of a two-file share gives invalid_attachment, and once the share
        // is discarded even index 0 gives share_discarded.
        assertSaid(play(
                        "share {\"action\":\"send\"}",
                        "share {\"action\":\"send\",\"uris\":[\"file:///etc/hosts\"]}",
                        "share {\"action\":\"send\",\"text\":\"" + longText + "\"}",
                        twoFiles(),
                        CALL + "readAttachmentBytes {\"eventId\":\"$eventId\",\"attachmentIndex\":2}",
                        CALL + "discardShare {\"eventId\":\"$eventId\"}",
                        CALL + "readAttachmentBytes {\"eventId\":\"$eventId\",\"attachmentIndex\":0}"),
                "\"reason\":\"empty_share\"",
                "\"reason\":\"invalid_share\"",
                "\"reason\":\"text_too_large\"",
                ERROR + "readAttachmentBytes invalid_attachment",
                ERROR + "readAttachmentBytes share_discarded");
    }
}
