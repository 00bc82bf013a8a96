/*
 * Stand-in for the payment app's OpenSDK (no registry serves it): null-safe extras reading.
 */
package ru.galtatra.opensdk;

import android.os.Bundle;

public final class IntentUtil {
    private IntentUtil() {
    }

    public static String getStringExtra(Bundle extras, String key) {
        return extras == null ? null : extras.getString(key);
    }
}
