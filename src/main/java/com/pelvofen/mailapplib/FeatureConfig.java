package com.pelvofen.mailapplib;

/**
 * Build switches for the rows of the smartwatch settings screen.
 */
public final class FeatureConfig {

    /**
     * These are compile-time constants, so changing one needs the classes that read it rebuilt.
     */
    public static final class Accessory {

        public static final class Options {
            public static final boolean showAccessoryRow = true;
            public static final boolean showDelay = true;
            public static final boolean showCommandNotes = true;
        }

        public static final class Wear {
            // true shows the one watch vibration picker in place of each watch's own vibration rows
            public static final boolean showVibration = false;
        }
    }
}
