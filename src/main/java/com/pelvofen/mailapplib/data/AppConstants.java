package com.pelvofen.mailapplib.data;

import android.net.Uri;

import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.provider.ProviderUris;

public class AppConstants {
    public static final Uri VIBRATIONS_URI = ProviderUris.sounds;
    // The accessory settings are those of the email alert, row _id 1
    public static final Uri ACCESSORIES_URI = ProviderUris.ALERTS_URI;

    /**
     * The accessories the settings screen knows, indexed by the accessory type (pref
     * current_accessory): 0 Toq, 1 Sony SmartWatch, 2 Pebble, 3 Pebble app, 4 unknown, 5 MetaWatch,
     * 6 MotoACTV, 7 Android Wear.
     */
    public static class AccessoryCatalog {

        /**
         * Which settings the screen offers for an accessory. defaultNumCommands is the number of
         * command slots before the user changes it.
         */
        public static class Features {
            public final boolean clearAlerts;
            public final boolean vibrationSettings;
            public final boolean backgroundOptions;
            public final boolean commands;
            public final boolean vibrateOnCommand;
            public final boolean confirmation;
            public final int defaultNumCommands;

            Features(boolean clearAlerts, boolean vibrationSettings, boolean backgroundOptions,
                     boolean commands, boolean vibrateOnCommand, boolean confirmation,
                     int defaultNumCommands) {
                this.clearAlerts = clearAlerts;
                this.vibrationSettings = vibrationSettings;
                this.backgroundOptions = backgroundOptions;
                this.commands = commands;
                this.vibrateOnCommand = vibrateOnCommand;
                this.confirmation = confirmation;
                this.defaultNumCommands = defaultNumCommands;
            }
        }

        /**
         * The footer and notes texts are the same for every accessory. Only the features differ.
         */
        public static class AccessoryEntry {
            public final Features features;
            public final int footerRes;
            public final int notesRes;

            AccessoryEntry(Features features) {
                this.features = features;
                this.footerRes = AppResources.string.accessory_commands_footer;
                this.notesRes = AppResources.string.accessory_commands_notes;
            }
        }

        /**
         * Shared by the types with no features. The fields are final, so sharing one instance is
         * harmless.
         */
        private static final Features NONE = new Features(false, false, false, false, false, false, 0);

        /**
         * Indexed by accessory type, so row order must match NAMES and ICONS. Toq can only clear
         * alerts. Sony has everything except backgrounds and starts with 2 commands. Both Pebble
         * types have vibration settings only. Unknown, MetaWatch and MotoACTV have nothing. Wear
         * has backgrounds and commands, starting with 3.
         */
        public static final AccessoryEntry[] entries = {
                new AccessoryEntry(new Features(true, false, false, false, false, false, 0)),
                new AccessoryEntry(new Features(true, true, false, true, true, true, 2)),
                new AccessoryEntry(new Features(false, true, false, false, false, false, 0)),
                new AccessoryEntry(new Features(false, true, false, false, false, false, 0)),
                new AccessoryEntry(NONE),
                new AccessoryEntry(NONE),
                new AccessoryEntry(NONE),
                new AccessoryEntry(new Features(false, false, true, true, true, true, 3)),
        };

        public static class AccessoryLabels {
            private static final int[] NAMES = {
                    AppResources.string.accessory_toq, AppResources.string.accessory_sony,
                    AppResources.string.accessory_pebble, AppResources.string.accessory_pebble_app,
                    AppResources.string.accessory_unknown, AppResources.string.accessory_metawatch,
                    AppResources.string.accessory_motoactv, AppResources.string.accessory_wear};
            /**
             * The Pebble app type reuses the Pebble icon.
             */
            private static final int[] ICONS = {
                    AppResources.drawable.ic_accessory_toq, AppResources.drawable.ic_accessory_sony,
                    AppResources.drawable.ic_accessory_pebble, AppResources.drawable.ic_accessory_pebble,
                    AppResources.drawable.ic_accessory_unknown, AppResources.drawable.ic_accessory_metawatch,
                    AppResources.drawable.ic_accessory_motoactv, AppResources.drawable.ic_accessory_wear};

            /**
             * The type must be 0..7. Any other value throws ArrayIndexOutOfBoundsException, with
             * no fallback.
             */
            public static int nameRes(int type) {
                return NAMES[type];
            }

            public static int iconRes(int type) {
                return ICONS[type];
            }
        }
    }
}
