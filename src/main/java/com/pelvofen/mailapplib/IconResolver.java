package com.pelvofen.mailapplib;

/**
 * Maps the stored icon and pattern numbers to their resources.
 */
public final class IconResolver {

    // Notification icons by number; 12 is the default of pref not_icon_id.
    private static final int[] ICONS = {
            AppResources.drawable.ic_notify_0, AppResources.drawable.ic_notify_1,
            AppResources.drawable.ic_notify_2, AppResources.drawable.ic_notify_3,
            AppResources.drawable.ic_notify_4, AppResources.drawable.ic_notify_5,
            AppResources.drawable.ic_notify_6, AppResources.drawable.ic_notify_7,
            AppResources.drawable.ic_notify_8, AppResources.drawable.ic_notify_9,
            AppResources.drawable.ic_notify_10, AppResources.drawable.ic_notify_11,
            AppResources.drawable.ic_notify_12};
    /**
     * This indexes ICONS, so it must stay below ICONS.length (13 entries).
     */
    private static final int DEFAULT_ICON = 12;

    // Names of the Pebble vibration patterns by number.
    private static final int[] PATTERN_NAMES = {
            AppResources.string.pattern_short_pulse, AppResources.string.pattern_long_pulse,
            AppResources.string.pattern_double_pulse};

    private IconResolver() {
    }

    /** The small icon for an icon number; an unknown number gives the default icon. */
    public static int getIconResource(int index) {
        // Out-of-range numbers, negatives included, fall back to the default, so 20 gives
        // ic_notify_12.
        if (index < 0 || index >= ICONS.length) {
            index = DEFAULT_ICON;
        }
        return ICONS[index];
    }

    /** The small icon for an icon number; any other value is taken as a drawable id already. */
    public static int getNotificationIconId(int iconId) {
        // Only 0 to 12 are mapped. For example, 5 gives ic_notify_5 while 40 is returned unchanged
        // as 40.
        if (iconId >= 0 && iconId < ICONS.length) {
            return ICONS[iconId];
        }
        return iconId;
    }

    /** The name of a Pebble vibration pattern; an unknown number gives the first. */
    public static int patternNameRes(int patternIndex) {
        // There are three names, so 3 or -1 both give the short pulse name.
        if (patternIndex < 0 || patternIndex >= PATTERN_NAMES.length) {
            patternIndex = 0;
        }
        return PATTERN_NAMES[patternIndex];
    }
}
