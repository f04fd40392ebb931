package com.galdetix.app.preferences;

import android.graphics.drawable.Drawable;

import atak.core.ny;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the map host's tool preference registry: b(entry) registers a plug-in's preference
 * entry, which the host's settings then list and open by its key.
 */
public class ao {

    private static final Map<String, a> entries = new LinkedHashMap<>();

    public static synchronized void b(a entry) {
        entries.put(entry.key, entry);
    }

    public static synchronized a get(String key) {
        return entries.get(key);
    }

    public abstract static class a {
        public final String title;
        public final String summary;
        public final String key;
        public final Drawable icon;
        public final ny fragment;

        public a(String title, String summary, String key, Drawable icon, ny fragment) {
            this.title = title;
            this.summary = summary;
            this.key = key;
            this.icon = icon;
            this.fragment = fragment;
        }
    }
}
