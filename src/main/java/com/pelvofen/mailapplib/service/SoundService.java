package com.pelvofen.mailapplib.service;

import android.os.Binder;

/**
 * The player's binder API: MailAppService hands it to bound clients, which cast the binder to
 * {@link Callbacks} to play a sound or speak a text.
 */
public class SoundService {

    /**
     * An abstract Binder, so the cast works only for clients in the same process, which get the
     * object itself.
     */
    public abstract static class Callbacks extends Binder {
        public abstract boolean playFile(String filePathOrUri, int soundType, boolean makeAudible, int streamType);

        public abstract void speakAlert(String message, int speed, int pauses, int pitch);

        public abstract void stopIfBusy();

        public abstract boolean isBusy();

        public abstract void setPlayerEnabled(boolean enable);
    }
}
