/*
 * Callback interface that delivers one int count through onCount.
 */
package com.alverio.metro.timings.listeners;

public interface IntListener {
  public void onCount(int count);
}
