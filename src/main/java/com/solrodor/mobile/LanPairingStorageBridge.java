/*
 * Serves four Flutter channel calls over a small encrypted vault in the app's no-backup directory.
 * Calls run one at a time on a single worker thread and post their reply to the main looper. Each
 * value is encrypted with AES-GCM under one AndroidKeyStore key and stored write-once in a file
 * named by its key, with that name bound in as associated data. Inconsistencies raise Recovery,
 * reported as recovery_required, and other failures are reported as storage_unavailable.
 */
package com.solrodor.mobile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.ConstantsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.Regex;

import unnamed.ExposedByteStream;

public final class LanPairingStorageBridge implements MethodChannel.MethodCallHandler {
    /**
     * Built on the canonical no-backup directory, so its absolute path matches its canonical path
     * unless a symlink lies along it, which the path checks below reject.
     */
    private final File root;
    private final File vault;
    private final MethodChannel channel;
    private final Handler main;
    private final ExecutorService worker;
    private final String alias;
    /**
     * Valid entry names are profile-v1, or revision-v1- plus 0 or a decimal of up to 16 digits
     * with no leading zero, so revision-v1-7 passes and revision-v1-07 fails.
     */
    private final Regex keyName;

    /**
     * Raised for missing arguments, unexpected vault contents, a key and entries that disagree,
     * and failed decryption.
     */
    public static final class Recovery extends Exception {
    }

    public LanPairingStorageBridge(Context context, FlutterEngine engine) {
        try {
            // getCanonicalFile may throw IOException, which the catch below rethrows unchanged
            // through sneakyThrow.
            root = new File(context.getNoBackupFilesDir().getCanonicalFile(), "lan-pairing-v1");
            vault = new File(root, "vault");
            channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "solrodor/lan_pairing_storage.v1");
            main = new Handler(Looper.getMainLooper());
            worker = Executors.newSingleThreadExecutor();
            alias = "com.solrodor.mobile.lan-pairing.v1.native";
            keyName = new Regex("^(profile-v1|revision-v1-(0|[1-9][0-9]{0,15}))$");
            // Registered last, so every field is set before a call can arrive.
            channel.setMethodCallHandler(this);
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        List<String> methods = ArraysKt.asList(new String[]{"profileDirectory", "syncDirectory", "vaultReadAll", "vaultCreate"});
        // Unknown methods are answered at once on the calling thread.
        if (!methods.contains(call.method)) {
            result.notImplemented();
            return;
        }
        worker.execute(() -> handleCall(call, this, result));
    }

    public final void dispose() {
        channel.setMethodCallHandler(null);
        // shutdown refuses new work but lets calls already queued finish, and those still post
        // their replies.
        worker.shutdown();
    }

    /**
     * Runs on the worker; each outcome is posted to the main looper so the Result is answered on
     * the main thread.
     */
    private static final void handleCall(MethodCall call,
                                         LanPairingStorageBridge bridge,
                                         MethodChannel.Result result) {
        try {
            String value = call.method;
            if (value != null) {
                switch (value) {
                    case "profileDirectory":
                        bridge.directories();
                        String path = bridge.root.getAbsolutePath();
                        bridge.main.post(() -> replySuccess(result, path));
                        break;
                    case "syncDirectory":
                        bridge.directories();
                        bridge.syncDirectory(bridge.root);
                        bridge.main.post(() -> replySuccess(result, null));
                        break;
                    case "vaultReadAll":
                        Map<String, String> entries = bridge.readAll();
                        bridge.main.post(() -> replySuccess(result, entries));
                        break;
                    case "vaultCreate":
                        // A missing key or value argument is a Recovery, not an unavailable store.
                        String key = call.argument("key");
                        if (key == null) {
                            throw new Recovery();
                        }
                        String content = call.argument("value");
                        if (content == null) {
                            throw new Recovery();
                        }
                        bridge.create(key, content);
                        bridge.main.post(() -> replySuccess(result, null));
                        break;
                    default:
                        throw new Recovery();
                }
            } else {
                throw new Recovery();
            }
        } catch (Recovery required) {
            bridge.main.post(() -> replyRecovery(result));
        } catch (Throwable ignored) {
            bridge.main.post(() -> replyUnavailable(result));
        }
    }

    private static final void replySuccess(MethodChannel.Result result, Object value) {
        result.success(value);
    }

    private static final void replyRecovery(MethodChannel.Result result) {
        result.error("recovery_required", "LAN storage requires recovery", null);
    }

    private static final void replyUnavailable(MethodChannel.Result result) {
        result.error("storage_unavailable", "LAN storage unavailable", null);
    }

    /**
     * Decrypts every vault file into a map keyed by file name, in listFiles order. Key and files
     * must agree: a key with an empty vault, or files without a key, is a Recovery, and neither
     * present gives an empty map.
     */
    private final Map<String, String> readAll() throws ErrnoException, Recovery, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException {
        int capacity;
        File[] entries = this.entries();
        SecretKey key = this.existingKey();
        if (key == null && entries.length != 0) {
            throw new Recovery();
        }
        if (key != null && entries.length == 0) {
            throw new Recovery();
        }
        if (key == null) {
            return MapsKt.emptyMap();
        }
        // Capacity comes from the entry count and is never below 16.
        int i = MapsKt.mapCapacity(entries.length);
        if (i < 16) {
            capacity = 16;
        } else {
            capacity = i;
        }
        LinkedHashMap<String, String> destination = new LinkedHashMap<>(capacity);
        int index = 0;
        int length = entries.length;
        while (index < length) {
            File file = entries[index];
            index++;
            // entries() capped each file at 16,384 bytes when listing; the read below still copes
            // if the size changes meanwhile.
            FileInputStream input = new FileInputStream(file);
            byte[] envelope;
            try {
                long size = file.length();
                if (size > Integer.MAX_VALUE) {
                    throw new OutOfMemoryError("File " + file + " is too big (" + size + " bytes) to fit in memory.");
                }
                int estimatedSize = (int) size;
                byte[] buffer = new byte[estimatedSize];
                int offset = 0;
                int remaining = estimatedSize;
                while (true) {
                    if (remaining <= 0) {
                        break;
                    }
                    int read = input.read(buffer, offset, remaining);
                    if (read >= 0) {
                        remaining -= read;
                        offset += read;
                    } else {
                        break;
                    }
                }
                // The file shrank, so the buffer is trimmed to the bytes actually read.
                if (remaining > 0) {
                    buffer = Arrays.copyOf(buffer, offset);
                } else {
                    // The file grew after its size was read; collect the rest.
                    int extra = input.read();
                    if (extra != -1) {
                        ExposedByteStream overflow = new ExposedByteStream(8193);
                        overflow.write(extra);
                        ByteStreamsKt.copyTo(input, overflow, ConstantsKt.DEFAULT_BUFFER_SIZE);
                        int newSize = overflow.size() + estimatedSize;
                        // A negative sum means the combined size passed the int range.
                        if (newSize < 0) {
                            throw new OutOfMemoryError("File " + file + " is too big to fit in memory.");
                        }
                        byte[] overflowBytes = overflow.getBuffer();
                        buffer = Arrays.copyOf(buffer, newSize);
                        System.arraycopy(overflowBytes, 0, buffer, estimatedSize, overflow.size());
                    }
                }
                envelope = buffer;
            } catch (Throwable it) {
                try {
                    throw it;
                } finally {
                    CloseableKt.closeFinally(input, it);
                }
            }
            input.close();
            // Envelope: version byte 1, 12-byte IV, then ciphertext with a 16-byte tag.
            if (envelope.length < 29 || envelope[0] != 1) {
                // 29 bytes is the smallest valid envelope, 1 + 12 + 16, and it decrypts to an
                // empty string.
                throw new Recovery();
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is bytes 1 to 12 and the tag is 128 bits, matching how create lays them out.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, ArraysKt.copyOfRange(envelope, 1, 13)));
            String name = file.getName();
            Charset charset = Charsets.UTF_8;
            byte[] bytes = name.getBytes(charset);
            // Binding the name means an envelope renamed under another key fails authentication.
            cipher.updateAAD(bytes);
            byte[] ciphertext = ArraysKt.copyOfRange(envelope, 13, envelope.length);
            byte[] plaintext;
            try {
                plaintext = cipher.doFinal(ciphertext);
            } catch (Exception e) {
                throw new Recovery();
            }
            destination.put(file.getName(), new String(plaintext, charset));
        }
        return destination;
    }

    /**
     * Adds one entry and never overwrites: a name already on disk is a Recovery. Checks run in
     * order: name pattern, encoded size, vault listing, existence, then key.
     */
    private final void create(String name, String value) throws ErrnoException, Recovery, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKey secretKey;
        if (!keyName.matches(name)) {
            throw new Recovery();
        }
        Charset charset = Charsets.UTF_8;
        byte[] bytes = value.getBytes(charset);
        // 8,192 plaintext bytes become 13 + 8,192 + 16 = 8,221 bytes on disk, under the 16,384
        // limit entries() applies.
        if (bytes.length > 8192) {
            throw new Recovery();
        }
        File[] entries = this.entries();
        File output = new File(this.vault, name);
        if (output.exists()) {
            throw new Recovery();
        }
        SecretKey key = this.existingKey();
        if (key == null) {
            // A new key may only be created together with the first profile entry.
            if (entries.length != 0 || !Intrinsics.areEqual(name, "profile-v1")) {
                throw new Recovery();
            }
            secretKey = this.createKey();
        } else {
            secretKey = key;
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is given; the key requires randomized encryption, so the cipher picks a fresh IV,
        // which getIV reads back to store after the version byte.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        cipher.updateAAD(name.getBytes(charset));
        byte[] version = {1};
        byte[] cipherIv = cipher.getIV();
        byte[] headerBytes = ArraysKt.plus(version, cipherIv);
        byte[] ciphertext = cipher.doFinal(bytes);
        byte[] array = ArraysKt.plus(headerBytes, ciphertext);
        // O_EXCL makes creation fail with ErrnoException if the file appeared after the exists
        // check, O_NOFOLLOW refuses a symlink, and the mode lets only the owner read and write.
        FileDescriptor parent = Os.open(output.getAbsolutePath(), OsConstants.O_WRONLY | OsConstants.O_CREAT | OsConstants.O_EXCL | OsConstants.O_NOFOLLOW, OsConstants.S_IRUSR | OsConstants.S_IWUSR);
        try {
            FileOutputStream out = new FileOutputStream(parent);
            try {
                out.write(array);
                out.flush();
                // The data is made durable before the directory entry is synced below.
                Os.fsync(parent);
            } catch (Throwable it) {
                try {
                    throw it;
                } finally {
                    CloseableKt.closeFinally(out, it);
                }
            }
            out.close();
        } finally {
            // Closing the stream normally releases the descriptor, so it is closed here only if
            // still valid, with errors ignored.
            if (parent.valid()) {
                try {
                    Os.close(parent);
                } catch (Exception ignored) {
                }
            }
        }
        // Syncing the vault makes the new file's name durable, not only its contents.
        this.syncDirectory(this.vault);
    }

    /**
     * Creates the directories if needed, then lists the vault and rejects it whole if any entry
     * has a name outside keyName, is not a regular file, has a canonical path differing from its
     * absolute path, or exceeds 16,384 bytes. A null listing is a Recovery too.
     */
    private final File[] entries() throws ErrnoException, Recovery, IOException {
        this.directories();
        File[] files = this.vault.listFiles();
        if (files == null) {
            throw new Recovery();
        }
        for (File file : files) {
            String name = file.getName();
            if (!keyName.matches(name) || !file.isFile() || !Intrinsics.areEqual(file.getCanonicalPath(), file.getAbsolutePath()) || file.length() > 16_384) {
                throw new Recovery();
            }
        }
        return files;
    }

    private final void directories() throws ErrnoException, Recovery, IOException {
        // Root comes first because mkdir makes only one level and vault lives inside root.
        for (File file : CollectionsKt.listOf(new File[]{this.root, this.vault})) {
            if (!file.exists()) {
                if (!file.mkdir()) {
                    throw new Recovery();
                }
                File parent = file.getParentFile();
                if (parent == null) {
                    throw new Recovery();
                }
                // Syncing the parent makes the new directory entry durable.
                syncDirectory(parent);
            } else if (!file.isDirectory() || !Intrinsics.areEqual(file.getCanonicalPath(), file.getAbsolutePath())) {
                throw new Recovery();
            }
        }
    }

    /**
     * The key encrypts and decrypts as AES-256 for GCM without padding, kept in AndroidKeyStore
     * under alias.
     */
    private final SecretKey createKey() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        KeyGenParameterSpec parameterSpec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).setRandomizedEncryptionRequired(true).build();
        generator.init(parameterSpec);
        return generator.generateKey();
    }

    private final SecretKey existingKey() throws Recovery, IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load((KeyStore.LoadStoreParameter) null);
        // No alias means no vault key yet, while an entry that is not a secret key is a Recovery.
        if (!keyStore.containsAlias(alias)) {
            return null;
        }
        Key key = keyStore.getKey(alias, null);
        SecretKey secretKey = key instanceof SecretKey ? (SecretKey) key : null;
        if (secretKey == null) {
            throw new Recovery();
        }
        return secretKey;
    }

    /**
     * Serves writes, directory creation and the syncDirectory call. O_NOFOLLOW makes a symlinked
     * path fail to open, fstat must report a directory, and the descriptor is closed even if a
     * check or fsync throws.
     */
    private final void syncDirectory(File directory) throws ErrnoException, Recovery {
        FileDescriptor open = Os.open(directory.getAbsolutePath(), OsConstants.O_RDONLY | OsConstants.O_NOFOLLOW, 0);
        try {
            StructStat fileStat = Os.fstat(open);
            if (!OsConstants.S_ISDIR(fileStat.st_mode)) {
                throw new Recovery();
            }
            Os.fsync(open);
        } finally {
            Os.close(open);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is; the return type only
        // lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
