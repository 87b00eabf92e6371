/*
 * Checks the vault of the LAN pairing storage channel, where each key is created once: a profile
 * first, then revisions, read back together as one JSON object. Writes out of order, repeated or
 * without a value, and a sealed vault file altered on disk, are answered with recovery_required
 * errors.
 */
package com.solrodor.mobile;

import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.RandomAccessFile;
import org.junit.Test;

public class LanPairingStorageTest extends AppTest {
    private static final String CALL = "call solrodor/lan_pairing_storage.v1 ";
    private static final String ERROR = "error solrodor/lan_pairing_storage.v1 ";

    @Test
    public void keepsAWriteOnceVault() throws Exception {
        // profileDirectory's reply ends with the lan-pairing-v1 directory name, and vaultReadAll
        // returns both keys created here with their values.
        assertSaid(play(
                        CALL + "profileDirectory",
                        CALL + "syncDirectory",
                        CALL + "vaultCreate {\"key\":\"profile-v1\",\"value\":\"me\"}",
                        CALL + "vaultCreate {\"key\":\"revision-v1-1\",\"value\":\"first\"}",
                        CALL + "vaultReadAll"),
                "lan-pairing-v1\"",
                "reply solrodor/lan_pairing_storage.v1 syncDirectory null",
                "reply solrodor/lan_pairing_storage.v1 vaultReadAll {\"profile-v1\":\"me\",\"revision-v1-1\":\"first\"}");
    }

    @Test
    public void refusedWritesAndChangedFilesNeedRecovery() throws Exception {
        // In a fresh session, a revision written before any profile is refused.
        assertSaid(play(CALL + "vaultCreate {\"key\":\"revision-v1-1\",\"value\":\"early\"}"),
                ERROR + "vaultCreate recovery_required");
        // For these three writes, two adjacent vaultCreate errors are expected: the first carries
        // its message, the second only the code.
        assertSaid(play(
                        CALL + "vaultCreate {\"key\":\"profile-v1\",\"value\":\"me\"}",
                        CALL + "vaultCreate {\"key\":\"profile-v1\",\"value\":\"again\"}",
                        CALL + "vaultCreate {\"key\":\"revision-v1-1\"}"),
                "vaultCreate recovery_required: LAN storage requires recovery\n"
                        + ERROR + "vaultCreate recovery_required");
        // Lists the files in lan-pairing-v1/vault under the no-backup directory; sealed[0] is
        // whichever entry listFiles gives first.
        File[] sealed = new File(session.activity().getNoBackupFilesDir(), "lan-pairing-v1/vault").listFiles();
        assertNotNull(sealed);
        try (RandomAccessFile file = new RandomAccessFile(sealed[0], "rw")) {
            // Flips the lowest bit of the file's last byte, a one-bit change that vaultReadAll
            // must notice and answer with recovery_required.
            file.seek(file.length() - 1);
            int last = file.read();
            file.seek(file.length() - 1);
            file.write(last ^ 1);
        }
        assertSaid(play(CALL + "vaultReadAll"), ERROR + "vaultReadAll recovery_required");
    }
}
