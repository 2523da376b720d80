/*
 * Static wrapper over one private preferences file named LocalStorage; init must run before get or
 * removeItem, because preferences is null until then.
 */
package com.eltevan.caiyun.view;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalStorage {

    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("LocalStorage", Context.MODE_PRIVATE);
    }

    public static Object get(String key) {
        // A missing key gives ""; a non-string value under the key makes getString throw
        // ClassCastException.
        return preferences.getString(key, "");
    }

    public static void removeItem(String key) {
        preferences.edit().remove(key).apply();
    }
}
