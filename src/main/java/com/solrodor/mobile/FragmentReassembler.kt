/*
 * Rebuilds frames that peers split into numbered fragments, keyed by peer id and message id.
 * accept parses each fragment's 15-byte header, stores the piece and returns the joined bytes once
 * every index has arrived, otherwise null. Failed checks throw IllegalArgumentException. Entries
 * older than 30 seconds are dropped, and reset or resetAll discard pending state for one peer or
 * for all.
 */
package com.solrodor.mobile

import android.os.SystemClock
import java.nio.ByteBuffer

internal class FragmentReassembler {
  /** Uniquely identifies a fragmented frame from one peer. */
  data class Key(val peerId: String, val messageId: Int)

  data class Pending(
    val count: Int,
    val totalBytes: Int,
    val createdAtMs: Long = SystemClock.elapsedRealtime(),
    val pieces: MutableMap<Int, ByteArray> = mutableMapOf(),
  )
  private val pending = mutableMapOf<Key, Pending>()

  /** Accepts one fragment and returns the reassembled frame when all fragments arrive. */
  fun accept(peerId: String, data: ByteArray): ByteArray? {
    // Expect the 15-byte fragment header.
    require(data.size >= 15 && data[0] == 'W'.code.toByte() && data[1] == 'N'.code.toByte() && data[2] == 1.toByte())
    /**
     * After the three check bytes the header is big-endian: message id (4 bytes), then index and
     * count as unsigned 16-bit values, then total length (4 bytes); the rest is the piece.
     */
    val buffer = ByteBuffer.wrap(data).apply { position(3) }
    val messageId = buffer.int
    val index = buffer.short.toInt() and 0xffff
    val count = buffer.short.toInt() and 0xffff
    val totalBytes = buffer.int
    // Reject malformed fragment counts and frame lengths before reading the piece.
    require(count in 1..512 && index < count && totalBytes in 0..65_536)
    val piece = ByteArray(buffer.remaining()).also(buffer::get)
    val nowMs = SystemClock.elapsedRealtime()
    /**
     * Stale entries go before lookup; when 32 are held, a new key evicts the oldest.
     */
    pending.entries.removeAll { nowMs - it.value.createdAtMs > 30_000 }
    val key = Key(peerId, messageId)
    if (!pending.containsKey(key)) {
      if (pending.size >= 32) pending.entries.minByOrNull { it.value.createdAtMs }?.let { pending.remove(it.key) }
      pending[key] = Pending(count, totalBytes, nowMs)
    }
    val state = pending.getValue(key)
    // Reject fragments that disagree with previously seen metadata.
    require(state.count == count && state.totalBytes == totalBytes)
    /**
     * A repeated index must carry identical bytes, and the size-sum check keeps copyInto inside
     * output.
     */
    state.pieces[index]?.let { require(it.contentEquals(piece)) } ?: run {
      state.pieces[index] = piece
      require(state.pieces.values.sumOf { it.size } <= totalBytes)
    }
    if (state.pieces.size != count) return null
    val output = ByteArray(totalBytes)
    var offset = 0
    /**
     * Pieces join in index order, so sizes 4, 4 and 2 with totalBytes 10 land at offsets 0, 4 and
     * 8.
     */
    repeat(count) { index ->
      val part = state.pieces[index] ?: return null
      part.copyInto(output, offset)
      offset += part.size
    }
    pending.remove(key)
    require(offset == totalBytes)
    return output
  }

  /** Removes pending fragments for one peer. */
  fun reset(peerId: String) {
    pending.keys.removeAll { it.peerId == peerId }
  }

  /** Clears all pending fragments. */
  fun resetAll() = pending.clear()
}
