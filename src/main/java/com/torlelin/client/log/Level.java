/*
 * Severity levels run from ALL to OFF, and declaration order fixes each ordinal.
 */
package com.torlelin.client.log;

public enum Level {
    ALL, DEBUG, INFO, WARN, ERROR, FATAL, OFF
}
