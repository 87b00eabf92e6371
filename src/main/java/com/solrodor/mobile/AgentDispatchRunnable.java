/*
 * Holds an owner, two strings and a payload, and when run passes them to one of two static
 * handlers chosen by kind. Kind 0 goes to AgentReadAloudPlugin.invokeEmit, with the payload cast
 * to String; any other value goes to TrackedResult.deliverError.
 */
package com.solrodor.mobile;

public final class AgentDispatchRunnable implements Runnable {
  public final int kind;
  public final Object owner;
  public final String first;
  public final String second;
  public final Object payload;

  public AgentDispatchRunnable(Object owner, String first, String second, Object payload, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.first = first;
    this.second = second;
    this.payload = payload;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        AgentReadAloudPlugin.invokeEmit((AgentReadAloudPlugin) owner, first, second, (String) payload);
        return;
      default:
        LanPairingNetworkBridge.TrackedResult.deliverError((LanPairingNetworkBridge.TrackedResult) owner, first, second, payload);
    }
  }
}
