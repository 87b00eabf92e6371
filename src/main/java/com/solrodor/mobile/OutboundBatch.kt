/*
 * Pairs the frames of one message still to be written with the Flutter result to answer.
 */
package com.solrodor.mobile

import io.flutter.plugin.common.MethodChannel
import java.util.ArrayDeque

internal data class OutboundBatch(
  val fragments: ArrayDeque<ByteArray>,
  val result: MethodChannel.Result,
)
