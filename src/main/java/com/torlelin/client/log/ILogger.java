/*
 * Declares one logging callback that takes a severity level, a message of any type and a
 * throwable.
 */
package com.torlelin.client.log;

public interface ILogger {
    void log(Level level, Object message, Throwable throwable);
}
