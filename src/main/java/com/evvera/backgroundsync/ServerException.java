/*
 * Carries the message for a server reply whose status code is marked retriable.
 */
package com.evvera.backgroundsync;

public class ServerException extends Throwable {
    public ServerException(String message) {
        super(message);
    }
}
