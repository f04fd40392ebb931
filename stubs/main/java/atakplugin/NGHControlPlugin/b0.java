package atakplugin.NGHControlPlugin;

/**
 * Stand-in for the USB serial library's I/O manager. The plug-in never starts one; it only clears
 * the listener (h) and stops it (p) when the link goes down.
 */
public class b0 {

    private Object listener;
    private boolean stopped;

    public void h(Object listener) {
        this.listener = listener;
    }

    public void p() {
        stopped = true;
    }
}
