/**
 * Request subclass whose refresh repaints the owning MIDlet's main canvas, once that canvas
 * exists.
 */
public final class Midlet$3 extends Request implements Runnable {
    private Midlet midlet;

    public Midlet$3(Midlet midlet) {
        this.midlet = midlet;
    }

    public final void refresh() {
        if (this.midlet.mainCanvas != null) {
            this.midlet.mainCanvas.refresh();
        }
    }
}
