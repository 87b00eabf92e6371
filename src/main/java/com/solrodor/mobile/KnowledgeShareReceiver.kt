/*
 * Receives Android send and send-multiple intents, checks their shared text and content URIs, and
 * passes each accepted share to Dart over a method channel. An incoming intent goes through accept
 * and parse and becomes the single current ShareRequest. A newer share discards the older one and
 * is announced with shareReceived, while a failed share is announced as shareRejected with a
 * reason code. Dart refers to attachments only by eventId and index and asks for their bytes,
 * which one background thread reads up to a size cap and posts back to the main thread. At most
 * one read runs at a time, tracked as activeRead, and discarding or disposing cancels it so that
 * its pending reply becomes share_discarded.
 */
package com.solrodor.mobile

import android.app.Activity
import android.content.pm.PackageManager
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.min

/**
 * init registers the channel handler and processes the launching intent right away, so a share
 * present at launch is already held when Dart first calls takeInitialShare.
 */
internal class KnowledgeShareReceiver(
    private val activity: Activity,
    engine: FlutterEngine,
    intent: Intent,
) : MethodChannel.MethodCallHandler {
    private val channel =
        MethodChannel(engine.dartExecutor.binaryMessenger, "com.solrodor.mobile/share_receive")
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single worker thread, so attachment reads run one after another. It is a daemon thread,
     * and dispose stops it with shutdownNow.
     */
    private val reader = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "brindle-share-preview").apply { isDaemon = true }
    }
    /**
     * Loaded once at construction, and used by validateContentUri to refuse URIs that this app's
     * own providers would serve.
     */
    private val ownProviderAuthorities = loadOwnProviderAuthorities()
    /**
     * The one share held at a time. Reads are served only for its eventId.
     */
    private var current: ShareRequest? = null
    /**
     * True until takeInitialShare hands out current, so a share is returned by that call at most
     * once.
     */
    private var takeAvailable = false
    /**
     * The latest rejection that arrived before Dart first called takeInitialShare. It is replayed
     * then, because the original event may have been sent before Dart was listening. Only the most
     * recent one is kept.
     */
    private var pendingRejection: Map<String, String>? = null
    private var initialTaken = false
    private var activeRead: ReadOperation? = null
    private var disposed = false

    init {
        channel.setMethodCallHandler(this)
        accept(intent)
    }

    fun onNewIntent(intent: Intent) {
        if (!disposed) accept(intent)
    }

    /**
     * A second call does nothing. discard(null) cancels any running read, so its Dart call is
     * answered with share_discarded, and shutdownNow then interrupts the worker.
     */
    fun dispose() {
        if (disposed) return
        disposed = true
        discard(eventId = null)
        channel.setMethodCallHandler(null)
        reader.shutdownNow()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "takeInitialShare" -> {
                // From here on, rejections are sent live and no longer stored for replay.
                initialTaken = true
                pendingRejection?.let { notifyDart("shareRejected", it) }
                pendingRejection = null
                val request = current
                // Returns null when nothing is pending, and also on a second call after the share
                // was already handed out here.
                if (!takeAvailable || request == null) { result.success(null); return }
                takeAvailable = false
                result.success(request.toPayload())
            }
            "readAttachmentPreview" -> readPreview(call, result)
            "readAttachmentBytes" -> readAttachmentBytes(call, result)
            "discardShare" -> {
                // Takes effect only when the id matches current. A stale id changes nothing but is
                // still answered with success.
                discard(call.argument("eventId"))
                result.success(null)
            }
            "discardAllShares" -> {
                discard(eventId = null)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    private fun accept(intent: Intent) {
        val method = when (intent.action) {
            Intent.ACTION_SEND -> "send"
            Intent.ACTION_SEND_MULTIPLE -> "sendMultiple"
            else -> return
        }
        // Clearing the action makes a later accept on this same Intent object return at the when
        // above, so the share is not processed twice.
        intent.action = null
        val eventId = UUID.randomUUID().toString()
        // SecurityException is a RuntimeException, so its catch must come before the generic one.
        // ShareRejectedException extends Exception and carries its own reason code.
        val request = try {
            parse(intent, eventId, method)
        } catch (exception: ShareRejectedException) {
            reject(eventId, exception.reason)
            return
        } catch (exception: SecurityException) {
            reject(eventId, "untrusted_provider_uri")
            return
        } catch (exception: RuntimeException) {
            reject(eventId, "invalid_share")
            return
        }
        // parse returns null only when there is neither non-blank text nor any URI.
        if (request == null) {
            reject(eventId, "empty_share")
            return
        }
        // The new share replaces the old one, and discard cancels any read still running for the
        // old one.
        current?.let { discard(it.eventId) }
        current = request
        takeAvailable = true
        notifyDart("shareReceived", request.toPayload())
    }

    private fun parse(intent: Intent, eventId: String, method: String): ShareRequest? {
        var (text, uris) = clipContent(intent)
        val extraText = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
        // ClipData text and EXTRA_TEXT may both be present, but they must match. A mismatch
        // surfaces as invalid_share.
        if (extraText != null && text != null && extraText != text) {
            throw IllegalArgumentException("Conflicting shared text")
        }
        text = extraText ?: text
        // The limit is 64 * 1024 = 65536 characters. Whitespace counts toward it.
        if (text != null && text.length > MAX_SHARE_TEXT_CHARS) {
            throw ShareRejectedException("text_too_large")
        }
        uris = streamUris(intent, uris)
        if (uris.size > MAX_ATTACHMENTS) {
            throw ShareRejectedException("too_many_attachments")
        }
        for (uri in uris) {
            validateContentUri(uri)
        }
        if ((text == null || text.isBlank()) && uris.isEmpty()) return null
        // The MIME type hint is cut to its first 128 characters.
        return ShareRequest(eventId, method, text, intent.type?.take(MAX_MIME_HINT_CHARS), uris)
    }

    private fun clipContent(intent: Intent): Pair<String?, List<Uri>> {
        val clipData = intent.clipData ?: return null to emptyList()
        // Checked before allocating the list. For example, 65 items are rejected here without
        // reading any of them.
        if (clipData.itemCount > MAX_ATTACHMENTS) {
            throw ShareRejectedException("too_many_attachments")
        }
        var text: String? = null
        val uris = ArrayList<Uri>(clipData.itemCount)
        for (index in 0 until clipData.itemCount) {
            val item = clipData.getItemAt(index)
            val itemText = item.text?.toString()
            val uri = item.uri
            if (itemText != null) {
                // Each item that carries text must repeat the same text, so two differing text
                // items make the share invalid.
                if (text != null && text != itemText) {
                    throw IllegalArgumentException("Conflicting ClipData text")
                }
                text = itemText
            }
            when {
                uri != null -> uris.add(uri)
                // An item is valid with text, with a URI, or with both. Only an item with neither
                // is refused.
                itemText == null -> {
                    throw IllegalArgumentException("Invalid ClipData item")
                }
            }
        }
        return text to uris
    }

    private fun streamUris(intent: Intent, clipUris: List<Uri>): List<Uri> {
        if (!intent.hasExtra(Intent.EXTRA_STREAM)) return clipUris
        // A null extras bundle or a value of any other type falls through to the else branch and
        // is refused.
        val raw = intent.extras?.get(Intent.EXTRA_STREAM)
        val streamUris = when (raw) {
            is Uri -> listOf(raw)
            is ArrayList<*> -> {
                if (raw.size > MAX_ATTACHMENTS) {
                    throw ShareRejectedException("too_many_attachments")
                }
                raw.map { item ->
                    if (item is Uri) item else {
                        throw IllegalArgumentException("Invalid stream URI")
                    }
                }
            }
            else -> {
                throw IllegalArgumentException("Invalid EXTRA_STREAM value")
            }
        }
        // This is ordered list equality, so the same URIs in a different order also count as a
        // conflict.
        if (clipUris.isNotEmpty() && clipUris != streamUris) {
            throw IllegalArgumentException("Conflicting shared streams")
        }
        return streamUris
    }

    // Only content URIs from other apps are accepted; URIs served by this app's own providers are rejected.
    private fun validateContentUri(uri: Uri) {
        // Keeps the part after the last '@'. For example, "user@host" becomes "host", and an
        // authority without '@' is kept whole.
        val authority = uri.authority?.substringAfterLast('@')
        if (uri.scheme != CONTENT_URI_SCHEME || authority.isNullOrBlank()) {
            throw IllegalArgumentException("Unsupported content URI")
        }
        // Returns null when no provider resolves. The check then relies only on the authority
        // comparison below.
        val providerInfo = activity.packageManager.resolveContentProvider(authority, 0)
        val ownPrefix = ownProviderAuthorities.any {
            authority.startsWith(it, ignoreCase = true)
        }
        // Thrown as SecurityException so that accept reports untrusted_provider_uri.
        if (ownPrefix || providerInfo?.applicationInfo?.uid == Process.myUid()) {
            throw SecurityException("Cannot re-read a Brindle provider URI as external input")
        }
    }

    private fun readPreview(call: MethodCall, result: MethodChannel.Result) {
        readAttachment(call, result, MAX_PREVIEW_BYTES, "preview_too_large")
    }

    private fun readAttachmentBytes(call: MethodCall, result: MethodChannel.Result) {
        readAttachment(call, result, MAX_ATTACHMENT_BYTES, "attachment_too_large")
    }

    /**
     * Shared by the preview path (8 MiB cap, preview_too_large) and the full-read path (32 MiB
     * cap, attachment_too_large). Each call produces exactly one reply to result.
     */
    private fun readAttachment(
        call: MethodCall,
        result: MethodChannel.Result,
        maxBytes: Int,
        tooLargeCode: String,
    ) {
        val eventId = call.argument<String>("eventId")
        val index = call.argument<Int>("attachmentIndex")
        val request = current
        // A read for a share that was disposed, discarded or replaced gets share_discarded. This
        // stops a stale eventId from reading the URIs of a newer share.
        if (
            disposed ||
            request == null ||
            request.eventId != eventId
        ) {
            result.error("share_discarded", "This shared item is no longer available.", null)
            return
        }
        if (
            index == null ||
            index !in request.uris.indices
        ) {
            result.error("invalid_attachment", "The shared attachment is unavailable.", null)
            return
        }
        // A second read call while one is running is refused rather than queued.
        if (activeRead != null) {
            result.error("preview_busy", "A shared attachment is already being read.", null)
            return
        }
        val operation = ReadOperation(request.eventId, result)
        activeRead = operation
        val uri = request.uris[index]
        reader.execute {
            try {
                // A cancel that lands between scheduling and start stops here. postReadResult then
                // sees the cancelled flag and replies share_discarded.
                check(!operation.cancelled.get()) { throw ShareCancelledException() }
                // Checks that this process still holds a read grant for the URI. A denial replies
                // share_permission_denied and drops the share.
                val permission = activity.checkUriPermission(
                    uri,
                    Process.myPid(),
                    Process.myUid(),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    throw SecurityException("Missing temporary read permission")
                }
                val bytes = checkNotNull(activity.contentResolver.openInputStream(uri)) {
                    throw IllegalArgumentException("No content stream")
                }.use { stream ->
                    operation.setInput(stream)
                    readBounded(stream, operation, maxBytes)
                }
                postReadResult(operation, ReadOperationSupplier(operation, result, bytes, 0))
            } catch (_: SecurityException) {
                postReadResult(operation) {
                    operation.finish {
                        result.error(
                            "share_permission_denied",
                            "Shared content is no longer readable.",
                            null,
                        )
                    }
                    // Losing permission is final for this share, so it is discarded after the
                    // reply.
                    discard(operation.eventId)
                }
            } catch (_: PreviewTooLargeException) {
                postReadResult(operation, ReadResultSupplier(operation, result, tooLargeCode, 0))
            } catch (_: OutOfMemoryError) {
                postReadResult(operation, ReadResultSupplier(operation, result, tooLargeCode, 1))
            } catch (_: Throwable) {
                postReadResult(
                    operation,
                    ReadOperationSupplier(operation, "share_read_failed", "Shared content could not be read.", 1),
                )
            }
        }
    }

    // Delivers a read result on the main thread, unless the share was discarded meanwhile.
    private fun postReadResult(operation: ReadOperation, deliver: () -> Any?) {
        mainHandler.post(PluginReplyRunnable(this, operation, deliver, 1))
    }

    // Reads at most maxBytes + 1 bytes so that oversized content is detected without reading it all.
    private fun readBounded(
        stream: InputStream,
        operation: ReadOperation,
        maxBytes: Int,
    ): ByteArray {
        // Initial capacity is min(maxBytes, 32768). For the 8 MiB preview that is 32768, so the
        // buffer grows only as data arrives.
        val output = ByteArrayOutputStream(min(maxBytes, 32 * 1024))
        val buffer = ByteArray(16 * 1024)
        var total = 0
        while (true) {
            if (operation.cancelled.get()) throw ShareCancelledException()
            // With maxBytes = 10 and total = 10, the request size is min(16384, 1) = 1. One more
            // byte makes total 11 and throws, while end of stream returns the 10 bytes.
            val read = stream.read(buffer, 0, min(buffer.size, maxBytes + 1 - total))
            if (read < 0) break
            total += read
            if (total > maxBytes) throw PreviewTooLargeException()
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    private fun reject(eventId: String, reason: String) {
        val payload = mapOf("eventId" to eventId, "reason" to reason)
        // Stored for replay only until Dart has called takeInitialShare, but always sent live as
        // well.
        if (!initialTaken) pendingRejection = payload
        notifyDart("shareRejected", payload)
    }

    /**
     * A null eventId discards everything. Otherwise only the matching current share is discarded.
     */
    private fun discard(eventId: String?) {
        if (eventId == null) pendingRejection = null
        val request = current ?: return
        if (eventId != null && request.eventId != eventId) return
        current = null
        takeAvailable = false
        activeRead?.cancel()
        activeRead = null
    }

    /**
     * Does not wait for Dart's reply. Failures are only logged, and only while not disposed.
     */
    private fun notifyDart(method: String, payload: Any?) {
        channel.invokeMethod(method, payload, object : MethodChannel.Result {
            override fun success(result: Any?) = Unit
            override fun error(code: String, message: String?, details: Any?) {
                if (!disposed) Log.d(TAG, "Share delivery not acknowledged: $code")
            }
            override fun notImplemented() {
                if (!disposed) Log.d(TAG, "Share event awaits Dart bridge")
            }
        })
    }

    /**
     * A provider's authority value can hold several authorities separated by ';', so each one is
     * split out. On any exception, a single authority built from the package name is used instead.
     */
    private fun loadOwnProviderAuthorities(): Set<String> =
        try {
            val flags = PackageManager.GET_PROVIDERS
            activity.packageManager.getPackageInfo(activity.packageName, flags)
                .providers
                .orEmpty()
                .flatMap { it.authority.orEmpty().split(';') }
                .filter { it.isNotBlank() }
                .toSet()
        } catch (_: Exception) {
            setOf("${activity.packageName}.flutter.share_provider")
        }

    data class ShareRequest(
        val eventId: String,
        val action: String,
        val text: String?,
        val mimeTypeHint: String?,
        val uris: List<Uri>,
    ) {
        /**
         * The URIs themselves are never sent to Dart. Each attachment is described only by its
         * index and the share-wide MIME hint.
         */
        fun toPayload(): Map<String, Any?> = mapOf(
            "eventId" to eventId,
            "action" to action,
            "text" to text,
            "mimeTypeHint" to mimeTypeHint,
            "attachments" to uris.indices.map { index ->
                mapOf("index" to index, "mimeTypeHint" to mimeTypeHint)
            },
        )
    }

    class ShareRejectedException(val reason: String) : Exception()
    class PreviewTooLargeException : Exception()
    class ShareCancelledException : Exception()

    /**
     * Tracks one attachment read across the worker and main threads. Its atomics let cancel, close
     * and the reply happen from either thread, with the reply sent only once.
     */
    class ReadOperation(
        val eventId: String,
        private val result: MethodChannel.Result,
    ) {
        val cancelled = AtomicBoolean(false)
        private val finished = AtomicBoolean(false)
        private val input = AtomicReference<InputStream?>()

        /**
         * Covers a cancel that ran before the stream existed. cancel found no stream to close, so
         * the stream is closed here once it is set.
         */
        fun setInput(stream: InputStream) {
            input.set(stream)
            if (cancelled.get()) close()
        }

        fun cancel() {
            cancelled.set(true)
            close()
            finishError("share_discarded", "This shared item was discarded.")
        }

        fun close() {
            try { input.getAndSet(null)?.close() } catch (_: Exception) {}
        }

        /**
         * The compare-and-set lets only the first finish call run its action, and later calls do
         * nothing.
         */
        fun finish(action: () -> Unit) {
            if (finished.compareAndSet(false, true)) action()
        }

        fun finishError(code: String, message: String) {
            finish { result.error(code, message, null) }
        }

        companion object {
            @JvmStatic
            fun replyError(operation: ReadOperation, code: String, message: String): Any =
                operation.finishError(code, message)
        }
    }

    companion object {
        // Runs on the main thread, where the share state is kept. Both branches clear activeRead
        // only if it still refers to this operation, so a newer read is left alone.
        @JvmStatic
        fun handleReadResult(receiver: KnowledgeShareReceiver, operation: ReadOperation, deliver: () -> Any?) {
            with(receiver) {
                if (!disposed && !operation.cancelled.get() && current?.eventId == operation.eventId) {
                    if (activeRead === operation) activeRead = null
                    operation.close()
                    deliver.invoke()
                    return
                }
                operation.close()
                if (activeRead === operation) activeRead = null
            }
            // If cancel has already replied, finish's flag turns this into a no-op, so Dart gets
            // exactly one reply.
            operation.finishError("share_discarded", "This shared item was discarded.")
        }

        @JvmStatic
        fun finishWithBytes(operation: ReadOperation, result: MethodChannel.Result, bytes: ByteArray): Any =
            operation.finish { result.success(bytes) }

        @JvmStatic
        fun finishSizeExceeded(operation: ReadOperation, result: MethodChannel.Result, tooLargeCode: String): Any =
            operation.finish {
                result.error(tooLargeCode, "Shared content exceeds the size limit.", null)
            }

        @JvmStatic
        fun finishMemoryExceeded(operation: ReadOperation, result: MethodChannel.Result, tooLargeCode: String): Any =
            operation.finish {
                result.error(tooLargeCode, "Shared content exceeds available memory.", null)
            }

        private const val TAG = "KnowledgeShareReceiver"
        /**
         * Applies separately to ClipData items, to the EXTRA_STREAM list, and to the final URI
         * list.
         */
        private const val MAX_ATTACHMENTS = 64
        private const val MAX_SHARE_TEXT_CHARS = 64 * 1024
        private const val MAX_MIME_HINT_CHARS = 128
        private const val MAX_PREVIEW_BYTES = 8 * 1024 * 1024
        private const val MAX_ATTACHMENT_BYTES = 32 * 1024 * 1024
        private const val CONTENT_URI_SCHEME = "content"
    }
}
