package nro;

import javax.microedition.lcdui.Graphics;

/**
 * The map that the server's map-enter message (-24) names.
 */
public final class MapScreen extends Screen {
    public final String mapName;

    /**
     * Built on the receiver thread from the first UTF of a map-enter message.
     */
    public MapScreen(String mapName) {
        this.mapName = mapName;
    }

    @Override
    public void paint(Graphics g, int width, int height) {
        paintText(g, width, height, 0x2e7d32, mapName);
    }
}
