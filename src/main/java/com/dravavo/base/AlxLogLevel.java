/*
 * Levels that AlxLogger puts in front of each message; ERROR also selects the error priority in
 * AlxLogger.log.
 */
package com.dravavo.base;

/**
 * How a log line is meant: MARK for lifecycle marks, OPEN for player events, ERROR for failures.
 */
public enum AlxLogLevel {
    MARK,
    OPEN,
    ERROR
}
