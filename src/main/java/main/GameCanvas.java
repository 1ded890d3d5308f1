package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import nro.Screen;

/**
 * The game's only displayable: it paints the current screen and hands key presses and clicks to
 * it.
 */
public final class GameCanvas extends Canvas {
    /**
     * Volatile, because the receiver thread replaces the screen on map enter while the UI thread
     * paints and takes key presses.
     */
    public static volatile Screen currentScreen;
    public static final Commands commands = new Commands();

    @Override
    protected void paint(Graphics g) {
        // The field is read once, so a screen switch between the null check and the call cannot
        // hand the call a null.
        Screen screen = currentScreen;
        if (screen != null) screen.paint(g, getWidth(), getHeight());
    }

    @Override
    protected void keyPressed(int keyCode) {
        Screen screen = currentScreen;
        if (screen != null) screen.pressed();
    }

    @Override
    protected void pointerPressed(int x, int y) {
        Screen screen = currentScreen;
        if (screen != null) screen.pressed();
    }

    /** Runs a command on the current screen. */
    public static final class Commands {
        public void execute(int id, Object param) {
            Screen screen = currentScreen;
            if (screen != null) screen.execute(id, param);
        }
    }
}
