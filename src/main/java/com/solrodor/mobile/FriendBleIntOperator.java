/*
 * Adapts FriendBlePlugin.nextId to IntUnaryOperator by returning nextId's result for each value.
 */
package com.solrodor.mobile;

import java.util.function.IntUnaryOperator;

public final class FriendBleIntOperator implements IntUnaryOperator {
  @Override
  public final int applyAsInt(int value) {
    return FriendBlePlugin.nextId(value);
  }
}
