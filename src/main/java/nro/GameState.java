package nro;

public final class GameState {
    /** True while the MIDlet runs; the canvas is repainted until it is cleared. */
    public static volatile boolean running;

    /**
     * Holds only static state and is never instantiated.
     */
    private GameState() {
    }
}
