package com.lansatra;

/**
 * Level of a log line sent to the page; the values are those of the level constants of
 * com.zalnofen.video_call.integration.model.LogEntry.
 */
public enum LogLevel {
    Debug(0),
    Info(1),
    Warning(2),
    Error(3);

    private final Integer value;

    LogLevel(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
