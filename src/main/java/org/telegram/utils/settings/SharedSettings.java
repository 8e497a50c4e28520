/*
 * Typed enum settings kept by constant name in one private preferences file. Each EnumSetting
 * reads and writes its own key, and on every get it falls back to its default when the stored name
 * matches none of the enum's constants.
 */
package org.telegram.utils.settings;

import android.app.Activity;
import android.content.SharedPreferences;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.ui.ActionBar.SimpleActionBarDoneButton;

/** App-wide settings kept in the app's preferences, each read and written under its own key. */
public class SharedSettings {

    /** The colour of the header done button. */
    public static final EnumSetting<SimpleActionBarDoneButton.Style> headerDoneButtonStyle =
        new EnumSetting<>("headerDoneButtonStyle", SimpleActionBarDoneButton.Style.class, SimpleActionBarDoneButton.Style.ACCENT);
    /** Whether the header done button shows its title or an icon. */
    public static final EnumSetting<SimpleActionBarDoneButton.Shape> headerDoneButtonShape =
        new EnumSetting<>("headerDoneButtonShape", SimpleActionBarDoneButton.Shape.class, SimpleActionBarDoneButton.Shape.TEXT);

    /**
     * Fetched again on each get and set, from the private "sharedsettings" file of the application
     * context.
     */
    private static SharedPreferences preferences() {
        return ApplicationLoader.applicationContext.getSharedPreferences("sharedsettings", Activity.MODE_PRIVATE);
    }

    public static final class EnumSetting<T extends Enum<T>> {
        private final String key;
        private final Class<T> type;
        private final T defaultValue;

        EnumSetting(String key, Class<T> type, T defaultValue) {
            this.key = key;
            this.type = type;
            this.defaultValue = defaultValue;
        }

        public T get() {
            // A missing key gives null, which matches no constant. A stored name that is no longer
            // a constant also matches nothing. Both cases return defaultValue.
            String name = preferences().getString(key, null);
            for (T value : type.getEnumConstants()) {
                if (value.name().equals(name)) {
                    return value;
                }
            }
            return defaultValue;
        }

        public void set(T value) {
            // Stores the constant's name, so value must be non-null. apply() commits in the
            // background, and a get straight after this already sees the new value.
            preferences().edit().putString(key, value.name()).apply();
        }
    }
}
