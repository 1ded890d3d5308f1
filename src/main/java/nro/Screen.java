package nro;

import javax.microedition.lcdui.Graphics;

/**
 * What the game canvas shows: it paints the screen and hands it the commands that are given.
 */
public abstract class Screen {
    public abstract void paint(Graphics g, int width, int height);

    /**
     * Does nothing by default, so a screen overrides only the commands it handles.
     */
    public void execute(int id, Object param) {
    }

    /** A key press or a click on the canvas. */
    public void pressed() {
    }

    /** Fills the screen with one colour and writes a line of white text in its middle. */
    protected static void paintText(Graphics g, int width, int height, int background, String text) {
        g.setColor(background);
        g.fillRect(0, 0, width, height);
        g.setColor(0xffffff);
        // The baseline anchor puts the text just above the vertical middle, and HCENTER centres it
        // across.
        g.drawString(text, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
    }
}
