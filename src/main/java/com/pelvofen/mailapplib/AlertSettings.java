package com.pelvofen.mailapplib;

/**
 * One playable alert: its sound, vibration and spoken text, as SoundVibrateManager schedules it.
 * Volumes of -1 keep the current volume.
 */
public class AlertSettings {
    /** The enabled value of the last scheduled alert; 3 queues an alert while another plays. */
    public static int enabled;

    public int id;
    public int overrideDowntime;
    public boolean overrideSilent;
    /**
     * Both volumes start at -1, so an alert keeps the current volume unless a volume is set.
     */
    public int overrideVolume = -1;
    public int volume = -1;
    public boolean repeat;
    public int repeatCount;
    public int repeatInterval;
    public String soundFile;
    public int soundType;
    public String displayName;
    public String message;
    public int vibrateOnSound;
    public String pattern;
    public int repeatIndex;
    public int ttsOn;
    public int ttsSpeed;
    public int ttsPauses;
    public int ttsPitch;
    public long lastPlayed;
}
