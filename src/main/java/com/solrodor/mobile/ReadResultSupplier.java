/*
 * Wraps one of two KnowledgeShareReceiver failure completions as a DeferredCall for a read
 * operation. Kind 0 calls finishSizeExceeded and any other kind calls finishMemoryExceeded, each
 * with the stored result and message; invoke returns whatever that handler returns.
 */
package com.solrodor.mobile;

import io.flutter.plugin.common.MethodChannel;

import unnamed.DeferredCall;

public final class ReadResultSupplier implements DeferredCall {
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
