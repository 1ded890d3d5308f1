package paimon;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Lớp khởi chạy cho file .jar: kiểm tra phiên bản Java, khởi chạy lại trong
 * một JVM con, chọn thư mục dữ liệu rồi gọi DesktopLauncher qua reflection.
 */
public final class JarMain {

    static final int MIN_JAVA    = 17;
    static final int MAX_SLOTS   = 8;
    static final String TITLE    = "Ngọc Rồng Paimon";
    static final String LAUNCHER = "nro.desktop.DesktopLauncher";

    /** Giữ khoá tới khi JVM tắt (không bị GC làm nhả) — chống mở trùng. */
    private static RandomAccessFile lockFile;
    private static FileLock lock;

    private JarMain() {}

    /**
     * Order: Java version check, then relaunch in a child JVM, then data folder claim, then
     * DesktopLauncher by reflection, so a missing or old runtime fails before any game class
     * loads.
     */
    public static void main(String[] args) {
        // --- 0. Kiểm tra phiên bản Java ---
        int major = javaMajor(System.getProperty("java.specification.version"));
        if (major < MIN_JAVA) {
            fail("Máy bạn đang dùng Java " + (major > 0 ? major : "?") + ". "
                    + "Bản .jar cần Java " + MIN_JAVA + " trở lên.\n\n"
                    + "Cách 1: cài Java " + MIN_JAVA + " miễn phí tại https://adoptium.net "
                    + "rồi mở lại file NgocRongPaimon.jar.\n"
                    + "Cách 2 (Windows): tải bản Java trên downloads.example "
                    + "(file .exe đã kèm sẵn Java).");
            return;
        }

        // --- 1. Khởi chạy lại trong một JVM con -------------------------------
        // Dùng -cp trỏ thẳng vào chính file .jar rồi gọi lại JarMain ở JVM con
        // (cờ paimon.child) với các tuỳ chọn heap / encoding lúc khởi động.
        if (!"1".equals(System.getProperty("paimon.child"))
                && !Boolean.getBoolean("paimon.inprocess")) {
            if (relaunch(args)) {
                // The parent exits as soon as the child has started; it does not wait for it.
                System.exit(0); // JVM con đã khởi động xong
                return;
            }
            // không khởi chạy lại được -> rơi xuống chạy trong cùng JVM
        }

        // --- 2. Chạy ------------------------------------------------------------
        // tắt Direct3D nếu chưa được đặt
        System.setProperty("sun.java2d.d3d",
                System.getProperty("sun.java2d.d3d", "false"));

        // A nro.dataDir passed on the command line skips the slot lock, so several windows could
        // share one folder.
        if (System.getProperty("nro.dataDir") == null) {
            File dataDir = claimDataDir();
            if (dataDir == null) {
                fail("Đã mở quá " + MAX_SLOTS + " cửa sổ game, hoặc không ghi "
                        + "được thư mục dữ liệu:\n" + baseDir());
                return;
            }
            System.setProperty("nro.dataDir", dataDir.getAbsolutePath());
        }
        try {
            Class<?> launcher = Class.forName(LAUNCHER);
            Method main = launcher.getMethod("main", String[].class);
            // The args array is wrapped in Object[] so invoke passes it as the single String[]
            // parameter, not as separate varargs.
            main.invoke(null, new Object[]{args});
        } catch (Throwable t) {
            fail("Không khởi động được game: " + t);
        }
    }

    // --- helpers --------------------------------------------------------------

    /** "1.7.0_80" -> 7 ; "17.0.2" -> 17 ; "11" -> 11 ; lỗi -> -1. */
    static int javaMajor(String version) {
        if (version == null) return -1;
        try {
            if (version.startsWith("1.")) version = version.substring(2);
            int dot = version.indexOf('.');
            return Integer.parseInt(dot < 0 ? version : version.substring(0, dot));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static boolean windows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /**
     * Khởi chạy lại chính file .jar này trong một JVM con {@code java -cp
     * <jar> JarMain}. Trả về true nếu đã khởi động được JVM con.
     */
    static boolean relaunch(String[] args) {
        try {
            File jar = new File(JarMain.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI());
            // Only a single jar file can be put on -cp; a classes directory returns false and runs
            // in this JVM.
            if (!jar.isFile()) return false; // chạy exploded — không lặp lại được

            File binDir = new File(System.getProperty("java.home"), "bin");
            // On Windows javaw.exe is tried first so the child opens no console window, with
            // java.exe as the fallback.
            File java = new File(binDir, windows() ? "javaw.exe" : "java");
            if (!java.isFile()) java = new File(binDir, windows() ? "java.exe" : "java");
            if (!java.isFile()) return false;

            // Nối tiếp mọi cờ -D/-Xm/-Xss của JVM hiện tại; heap, encoding và
            // D3D chỉ thêm mặc định khi chưa có.
            List<String> hostOpts = new ArrayList<>();
            try {
                for (String a : ManagementFactory
                        .getRuntimeMXBean().getInputArguments()) {
                    // Only -D, -Xm* and -Xss flags are copied, so agents and other JVM flags are
                    // not passed on.
                    if (a.startsWith("-D") || a.startsWith("-Xm") || a.startsWith("-Xss")) {
                        hostOpts.add(a);
                    }
                }
            } catch (Throwable ignore) { /* tuỳ chọn */ }

            List<String> cmd = new ArrayList<>();
            cmd.add(java.getAbsolutePath());
            // Defaults come before the copied flags and are only added when that option is not
            // copied, so user settings win.
            if (!has(hostOpts, "-Xmx")) cmd.add("-Xmx512m");
            if (!has(hostOpts, "-Dfile.encoding=")) cmd.add("-Dfile.encoding=UTF-8");
            if (!has(hostOpts, "-Dsun.java2d.d3d=")) cmd.add("-Dsun.java2d.d3d=false");
            cmd.addAll(hostOpts);
            cmd.add("-Dpaimon.child=1");
            cmd.add("-cp");
            cmd.add(jar.getAbsolutePath());
            cmd.add(JarMain.class.getName());
            for (String a : args) cmd.add(a);

            // The child runs in the jar's folder; its output is discarded unless nro.dev is true.
            ProcessBuilder pb = new ProcessBuilder(cmd).directory(jar.getAbsoluteFile().getParentFile());
            if (Boolean.getBoolean("nro.dev")) {
                pb.inheritIO();
            } else {
                // bỏ stdout/stderr của JVM con
                File nullDev = new File(windows() ? "NUL" : "/dev/null");
                pb.redirectOutput(ProcessBuilder.Redirect.appendTo(nullDev));
                pb.redirectError(ProcessBuilder.Redirect.appendTo(nullDev));
            }
            pb.start();
            return true;
        } catch (Throwable t) {
            return false; // rơi xuống chạy trong cùng JVM
        }
    }

    static boolean has(List<String> opts, String prefix) {
        for (String a : opts) if (a.startsWith(prefix)) return true;
        return false;
    }

    // --- thư mục dữ liệu nhiều cửa sổ -----------------------------------------

    static File baseDir() {
        String home = System.getProperty("user.home", ".");
        String os = System.getProperty("os.name", "").toLowerCase();
        if (windows()) {
            String la = System.getenv("LOCALAPPDATA");
            return new File(la != null && !la.isEmpty() ? la
                    : home + File.separator + "AppData" + File.separator + "Local",
                    "NgocRongPaimon-Jar");
        } else if (os.startsWith("mac")) {
            return new File(home, "Library/Application Support/NgocRongPaimon-Jar");
        } else {
            String xdg = System.getenv("XDG_DATA_HOME");
            // XDG_DATA_HOME is used only when it is an absolute path; otherwise the folder goes
            // under ~/.local/share.
            return new File(xdg != null && xdg.startsWith("/") ? xdg
                    : home + "/.local/share", "NgocRongPaimon-Jar");
        }
    }

    /**
     * Giữ khoá file tới khi JVM tắt và trả về thư mục UserData / UserData-N
     * tự do đầu tiên; null nếu hết chỗ hoặc không ghi được thư mục.
     */
    static File claimDataDir() {
        File base = baseDir();
        // Slot 1 is "UserData" and slots 2..8 are "UserData-N"; the first slot whose lock can be
        // taken wins, so each running copy gets its own folder.
        for (int i = 1; i <= MAX_SLOTS; i++) {
            File dir = new File(base, i == 1 ? "UserData" : "UserData-" + i);
            RandomAccessFile raf = null;
            try {
                if (!dir.isDirectory() && !dir.mkdirs()) return null;
                raf = new RandomAccessFile(new File(dir, ".paimon-jar.lock"), "rw");
                // The lock and its file are kept in static fields and never closed, so they are
                // held until the JVM exits.
                FileLock l = raf.getChannel().tryLock(); // null nếu đang bị instance khác giữ
                if (l != null) {
                    lockFile = raf;
                    lock = l;
                    return dir;
                }
                raf.close();
            } catch (OverlappingFileLockException busy) {
                try { raf.close(); } catch (Exception ignore) { }
            } catch (Exception e) {
                try {
                    if (raf != null) raf.close();
                } catch (Exception ignore) { }
                // Any I/O error, such as being unable to create the folder, stops the search
                // instead of trying further slots.
                return null;
            }
        }
        return null;
    }

    // --- thất bại --------------------------------------------------------------

    static void fail(String msg) {
        System.err.println(TITLE + ": " + msg);
        // In a headless environment no dialog is shown; the message goes only to stderr.
        if (!GraphicsEnvironment.isHeadless()) {
            try {
                JOptionPane.showMessageDialog(null, msg, TITLE, JOptionPane.ERROR_MESSAGE);
            } catch (Throwable ignore) { /* không có màn hình */ }
        }
        System.exit(1);
    }
}
