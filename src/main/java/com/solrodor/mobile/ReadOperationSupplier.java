/*
 * Wraps one of two KnowledgeShareReceiver completions as a Function0 and returns the handler's
 * result from invoke. Kind 0 finishes the operation with bytes and a MethodChannel.Result; any
 * other kind replies with an error built from two strings.
 */
package com.solrodor.mobile;

import io.flutter.plugin.common.MethodChannel;

import java.io.Serializable;

import kotlin.jvm.functions.Function0;

public final class ReadOperationSupplier implements Function0<Object> {
  public final int kind;
  public final KnowledgeShareReceiver.ReadOperation operation;
  public final Object argument;
  /**
   * Declared Serializable because it holds a byte[] for kind 0 and a String otherwise, and both
   * types are Serializable.
   */
  public final Serializable data;

  public ReadOperationSupplier(KnowledgeShareReceiver.ReadOperation operation, Object argument, Serializable data, int kind) {
    this.kind = kind;
    this.operation = operation;
    this.argument = argument;
    this.data = data;
  }

  @Override
  public final Object invoke() {
    switch (kind) {
      case 0:
        return KnowledgeShareReceiver.finishWithBytes(operation, (MethodChannel.Result) argument, (byte[]) data);
      default:
        return KnowledgeShareReceiver.ReadOperation.replyError(operation, (String) argument, (String) data);
    }
  }
}
