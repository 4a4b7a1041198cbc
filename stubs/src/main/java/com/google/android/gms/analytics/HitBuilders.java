/*
 * Stand-in for Google Analytics' hit builders, which no registry serves: a screen view hit is a
 * map with its hit type.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class AppViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            // The real builders use the key "&t".
            hit.put("t", "screenview");
            return hit;
        }
    }
}
