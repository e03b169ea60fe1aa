package com.pelvofen.mailapplib;

/**
 * One queued repeat of an alert's notification. Times are SystemClock.elapsedRealtime values.
 */
public class RepeatInfo {
    public int messageId;
    public int rowId;
    public int repeatsLeft;
    /**
     * This is in milliseconds, the unit of lastTime and nextTime.
     */
    public int intervalMs;
    public String repeatText;
    public long lastTime;
    public long nextTime;
}
