/*
 * Wraps one of two KnowledgeShareReceiver failure completions as a Function0 for a read
 * operation. Kind 0 calls finishSizeExceeded and any other kind calls finishMemoryExceeded, each
 * with the stored result and message; invoke returns whatever that handler returns.
 */
package com.solrodor.mobile;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function0;

public final class ReadResultSupplier implements Function0<Object> {
  public final int kind;
  public final KnowledgeShareReceiver.ReadOperation operation;
  public final MethodChannel.Result result;
  public final String text;

  public ReadResultSupplier(KnowledgeShareReceiver.ReadOperation operation, MethodChannel.Result result, String message, int kind) {
    this.kind = kind;
    this.operation = operation;
    this.result = result;
    this.text = message;
  }

  @Override
  public final Object invoke() {
    switch (kind) {
      case 0:
        return KnowledgeShareReceiver.finishSizeExceeded(operation, result, text);
      default:
        return KnowledgeShareReceiver.finishMemoryExceeded(operation, result, text);
    }
  }
}
