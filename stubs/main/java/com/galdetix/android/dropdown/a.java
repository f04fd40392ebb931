package com.galdetix.android.dropdown;

/**
 * Stand-in for the map host's drop-down holder; only its state listener is used by plug-ins.
 */
public class a {

    /**
     * Told of a drop-down's state: a(boolean) when it shows, d() when it closes.
     */
    public interface b {
        void a(double width, double height);

        void a(boolean visible);

        void c();

        void d();
    }
}
