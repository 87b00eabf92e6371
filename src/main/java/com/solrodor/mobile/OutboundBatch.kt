/*
 * Pairs a fragment source with the Flutter result to answer.
 */
package com.solrodor.mobile

import io.flutter.plugin.common.MethodChannel
import unnamed.FragmentSource

internal data class OutboundBatch(
  val fragments: FragmentSource,
  val result: MethodChannel.Result,
)
