package atak.core;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * Stand-in for the map host's plug-in preference fragment: g is the plug-in's context, the
 * screen starts from the given preference resource, and a() names the page for the host.
 */
public abstract class ny extends PreferenceFragment {

    protected Context g;
    private final int preferenceResource;

    public ny(Context pluginContext, int preferenceResource) {
        this.g = pluginContext;
        this.preferenceResource = preferenceResource;
    }

    public abstract String a();

    /**
     * The page's title under its category, as the host's settings list it.
     */
    public String a(String category, String title) {
        return category + " > " + title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(preferenceResource);
    }
}
