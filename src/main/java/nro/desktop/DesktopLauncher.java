/*
 * Sets up a desktop environment for the MIDlet game, then runs it inside the MicroEmulator Swing
 * window. main picks a data folder: the nro.dataDir property if set, otherwise a "data" folder
 * next to the jar or class directory. It points user.home and java.io.tmpdir there, silences
 * console output unless nro.dev is set, and adds a shutdown hook that disconnects both sessions.
 * It then launches the emulator on the event thread and trims its frame. With nro.ui.smoke set, a
 * daemon thread drives the loading screen, saves a screenshot and exits with status 0 or 1.
 */
package nro.desktop;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import main.GameCanvas;
import main.GameMidlet;

import nro.GameSession;
import nro.GameState;
import nro.LoadingScreen;
import nro.net.DevLog;

import org.microemu.app.Main;
import org.microemu.app.util.MIDletResourceLoader;

public final class DesktopLauncher {
    private DesktopLauncher() {
    }

    public static void main(String[] args) {
        try {
            Path jarDir = Path.of(DesktopLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // The code source is either a classes directory or the jar file itself; for a jar, its
            // parent folder is used so data sits beside it.
            if (!Files.isDirectory(jarDir)) jarDir = jarDir.getParent();
            Path data = Path.of(System.getProperty("nro.dataDir", jarDir.resolve("data").toString()))
                    .toAbsolutePath().normalize();
            // If this fails, for example because the folder is read-only, control reaches the
            // catch block, which shows the "writable" message.
            Files.createDirectories(data.resolve("temp"));
            System.setProperty("user.home", data.toString());
            System.setProperty("java.io.tmpdir", data.resolve("temp").toString());
            System.setProperty("microedition.platform", "NroTemobi-Java17");
            // Set before Main.main runs so MIDlet resources load through this application class
            // loader, matching the --usesystemclassloader flag below.
            MIDletResourceLoader.classLoader = DesktopLauncher.class.getClassLoader();
            if (!Boolean.getBoolean("nro.dev")) {
                System.setOut(new PrintStream(OutputStream.nullOutputStream()));
                System.setErr(new PrintStream(OutputStream.nullOutputStream()));
            }

            // Runs on every JVM exit, including the System.exit calls in the failure path and the
            // smoke test.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                GameSession.getMain().disconnect();
                GameSession.getSecondary().disconnect();
                GameState.running = false;
            }, "nro-shutdown"));

            // Started before the emulator launches; the thread's initial 8-second sleep leaves
            // time for the window and first screen to appear.
            if (Boolean.getBoolean("nro.ui.smoke")) startUiSmoke(data);
            // invokeAndWait makes the frame loop run only after Main.main has built its frames on
            // the event thread.
            SwingUtilities.invokeAndWait(() -> {
                Main.main(new String[]{
                        "--usesystemclassloader", "--resizableDevice", "480", "320", "--rms", "file", "--quit",
                        "main.GameMidlet"
                });
                for (Frame frame : Frame.getFrames()) {
                    if (frame instanceof Main) {
                        frame.setTitle("Ngọc Rồng Paimon");
                        ((JFrame) frame).setJMenuBar(null);
                        Container contentPane = ((JFrame) frame).getContentPane();
                        // Only a BorderLayout content pane is searched, and its SOUTH component is
                        // removed; pack then shrinks the frame to the remaining content.
                        if (contentPane.getLayout() instanceof BorderLayout layout) {
                            Component toolbar = layout.getLayoutComponent(BorderLayout.SOUTH);
                            if (toolbar != null) contentPane.remove(toolbar);
                        }
                        frame.setResizable(false);
                        frame.pack();
                    }
                }
            });
        } catch (Exception e) {
            DevLog.logError("STARTUP", e);
            JOptionPane.showMessageDialog(null,
                    "Ngọc Rồng Paimon could not start. Check that the app folder is writable.", "Ngọc Rồng Paimon", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
    }

    private static void startUiSmoke(Path data) {
        Thread smoke = new Thread(() -> {
            try {
                Thread.sleep(8000);
                SwingUtilities.invokeAndWait(() -> {
                    // The command runs only if loading is still in progress, so a second run with
                    // resources already present skips it.
                    if (GameCanvas.currentScreen instanceof LoadingScreen && !LoadingScreen.resourcesLoaded)
                        GameCanvas.commands.execute(2, null);
                });
                // Polls every 100 ms for at most 35 seconds; the flag is checked again on the
                // event thread, and a timeout raises an error there.
                long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(35);
                while (!LoadingScreen.resourcesLoaded && System.nanoTime() < deadline) Thread.sleep(100);
                SwingUtilities.invokeAndWait(() -> {
                    if (!LoadingScreen.resourcesLoaded) throw new AssertionError("Resource download did not finish");
                    GameCanvas.commands.execute(7, null);
                });
                Thread.sleep(1000);
                SwingUtilities.invokeAndWait(() -> {
                    if (GameMidlet.instance == null || GameCanvas.currentScreen == null || !GameState.running)
                        throw new AssertionError("MIDlet did not start");
                    for (Frame frame : Frame.getFrames()) {
                        if (frame instanceof Main && frame.isShowing()) {
                            // The image matches the frame size, and paint draws the whole frame,
                            // including its decorations, into it.
                            BufferedImage image = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_RGB);
                            Graphics2D g = image.createGraphics();
                            frame.paint(g);
                            g.dispose();
                            try {
                                ImageIO.write(image, "png", data.resolve("ui-smoke.png").toFile());
                            } catch (IOException e) {
                                // Wrapping lets the IOException leave the lambda; invokeAndWait
                                // rethrows it, the outer catch logs it and the process exits with
                                // 1.
                                throw new RuntimeException(e);
                            }
                            System.out.println("UI_START PASS screen=" + GameCanvas.currentScreen.getClass().getSimpleName());
                        }
                    }
                });
                // Exit code 0 requires only the MIDlet checks to pass; a missing visible frame
                // still counts as a pass, just without a screenshot.
                System.exit(0);
            } catch (Throwable e) {
                DevLog.logError("UI_SMOKE", e);
                System.exit(1);
            }
        }, "nro-ui-smoke");
        // As a daemon, this thread does not keep the JVM alive after the emulator quits.
        smoke.setDaemon(true);
        smoke.start();
    }
}
