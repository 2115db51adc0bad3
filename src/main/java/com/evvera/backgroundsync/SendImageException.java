/*
 * Checked throwable carrying only a message; it extends Throwable, not Exception.
 */
package com.evvera.backgroundsync;

public class SendImageException extends Throwable {
  public SendImageException(String errorMessage) {
    super(errorMessage);
  }
}
