/*
 * Starts the game once: startApp shows a GameCanvas with a LoadingScreen as its current screen and
 * starts a daemon thread that repaints the canvas every 50 ms while GameState.running is set.
 * destroyApp clears that flag, which ends the repaint loop at its next check, and disconnects the
 * main session.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import nro.GameSession;
import nro.GameState;
import nro.LoadingScreen;

public final class GameMidlet extends MIDlet {
    public static GameMidlet instance;

    @Override
    protected void startApp() {
        // A later startApp call, such as one after a pause, finds the flag already set and keeps
        // the existing canvas and repaint thread.
        if (GameState.running) return;
        instance = this;
        GameCanvas canvas = new GameCanvas();
        GameCanvas.currentScreen = new LoadingScreen();
        Display.getDisplay(this).setCurrent(canvas);
        // full screen also makes the canvas measure the 480x320 device again
        canvas.setFullScreenMode(true);
        GameState.running = true;
        Thread repaint = new Thread(() -> {
            while (GameState.running) {
                canvas.repaint();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "nro-repaint");
        repaint.setDaemon(true);
        repaint.start();
    }

    @Override
    protected void pauseApp() {
    }

    @Override
    protected void destroyApp(boolean unconditional) {
        GameState.running = false;
        GameSession.getMain().disconnect();
    }
}
