package atakplugin.NGHControlPlugin;

/**
 * Stand-in for the USB serial library's exception holder; c is its checked exception.
 */
public class e0 {

    public static class c extends Exception {
        public c(String message) {
            super(message);
        }
    }
}
