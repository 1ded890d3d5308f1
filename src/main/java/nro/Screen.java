package nro;

import javax.microedition.lcdui.Graphics;

/**
 * What the game canvas shows: it paints the screen and hands it the commands that are given.
 */
public abstract class Screen {
    public abstract void paint(Graphics g, int width, int height);

    public void execute(int id, Object param) {
    }

    /** A key press or a click on the canvas. */
    public void pressed() {
    }
}
