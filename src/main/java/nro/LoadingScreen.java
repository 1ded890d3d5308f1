package nro;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import main.GameCanvas;
import nro.net.DevLog;
import nro.net.GameConfig;

/**
 * The first screen: command 2 downloads the resources into the record store, command 7 logs in
 * and waits for the server to enter a map. It is the main session's handler.
 */
public final class LoadingScreen extends Screen implements SessionHandler {
    /**
     * Resources: the request and each answer start with a type byte, 0 = request, 1 = one resource
     * (its name as UTF, then its bytes up to the end), 2 = end of the list. Answers come in the
     * extended framing, so a resource over 64 KB arrives whole.
     */
    static final byte RESOURCES = (byte) 0xB6;
    static final byte LOGIN = -29;
    /**
     * Its payload starts with the map name as UTF, which onMessage reads.
     */
    static final byte MAP_ENTER = -24;
    /** Record 1 is 1 once the whole list has arrived; each later record is one resource. */
    static final String STORE = "resources";

    /**
     * Static, so it outlives any one screen; each new screen sets it from the store, and the end
     * of the list sets it too.
     */
    public static volatile boolean resourcesLoaded;

    // Not synchronized: the session calls the handler while it holds its own lock, and the
    // commands call the session.
    volatile String status;
    private volatile int received;
    private volatile boolean downloading;
    private volatile RecordStore store;

    public LoadingScreen() {
        resourcesLoaded = storedResources();
        status = resourcesLoaded ? "Nhấn phím để vào game" : "Nhấn phím để tải dữ liệu";
        // From here on, the session callbacks below reach this screen.
        GameSession.getMain().setHandler(this);
    }

    private static boolean storedResources() {
        try {
            RecordStore stored = RecordStore.openRecordStore(STORE, false);
            try {
                // A missing store or record throws RecordStoreException and counts as not loaded;
                // record 1 holds 0 until the end of the list arrives.
                return stored.getRecord(1)[0] == 1;
            } finally {
                stored.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            return false;
        }
    }

    @Override
    public void pressed() {
        // Before the resources are stored a key press downloads (command 2); after that it logs in
        // (command 7).
        execute(resourcesLoaded ? 7 : 2, null);
    }

    @Override
    public void execute(int id, Object param) {
        // The downloading flag drops repeated presses during a download; it is cleared only by the
        // end of the list or by fail.
        if (id == 2 && !resourcesLoaded && !downloading) {
            downloading = true;
            received = 0;
            status = "Đang kết nối...";
            // On a live session the request goes out at once; otherwise onConnected sends it once
            // the session is ready.
            if (GameSession.getMain().isActive()) requestResources();
            else connect();
        } else if (id == 7 && resourcesLoaded) {
            // A send made before the session is ready waits until after onConnected, so the login
            // can follow connect at once.
            if (!GameSession.getMain().isActive()) connect();
            Message login = new Message(LOGIN);
            try {
                // The login payload is a 0 byte, then the client version as UTF.
                login.writer().writeByte(0);
                login.writer().writeUTF(GameConfig.VERSION);
            } catch (IOException e) {
                // On a memory stream only writeUTF can fail, and only for a string over 65535
                // encoded bytes.
                throw new IllegalStateException(e);
            }
            status = "Đang vào game...";
            GameSession.getMain().send(login);
        }
    }

    private static void connect() {
        // "name:host:port:..."
        String[] identity = GameConfig.getServerIdentity().split(":");
        // Index 1 is the host and 2 the port; fewer than three fields throws
        // ArrayIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException.
        GameSession.getMain().connect(identity[1], Integer.parseInt(identity[2]));
    }

    private void requestResources() {
        try {
            try {
                // Each download starts from an empty store, so old resources never mix with new
                // ones and record IDs start at 1 again.
                RecordStore.deleteRecordStore(STORE);
            } catch (RecordStoreException none) {
                // nothing stored yet
            }
            store = RecordStore.openRecordStore(STORE, true);
            // Record 1 is the done marker, 0 until the list ends, so resources land in records 2,
            // 3 and onward.
            store.addRecord(new byte[]{0}, 0, 1);
        } catch (RecordStoreException e) {
            fail(e);
            return;
        }
        Message request = new Message(RESOURCES, new byte[]{0});
        status = "Đang tải dữ liệu...";
        GameSession.getMain().send(request);
    }

    @Override
    public void onConnected(boolean isMainSession) {
        // A connect started by command 2 goes on to the request; a connect made for login does
        // nothing here.
        if (downloading) requestResources();
    }

    @Override
    public void onConnectFailed(boolean isMainSession) {
        // fail also clears downloading, so command 2 can retry.
        fail(null);
    }

    @Override
    public void onDisconnected(boolean isMainSession) {
        fail(null);
    }

    @Override
    public void onMessage(Message message) {
        try {
            // RESOURCES answers are dropped unless a download is under way with the store open.
            if (message.command == RESOURCES && downloading && store != null) {
                byte[] data = message.toByteArray();
                if (data.length > 0 && data[0] == 1) {
                    // The type byte is cut off; for example, a 6-byte answer becomes a 5-byte
                    // record holding the name as UTF, then the bytes.
                    store.addRecord(data, 1, data.length - 1);
                    received++;
                    status = "Đã tải " + received + " tệp";
                } else if (data.length > 0 && data[0] == 2) {
                    // The list is marked complete only after every resource is stored, so a broken
                    // download reads as not loaded on the next start.
                    store.setRecord(1, new byte[]{1}, 0, 1);
                    closeStore();
                    downloading = false;
                    resourcesLoaded = true;
                    status = "Đã tải xong " + received + " tệp. Nhấn phím để vào game";
                }
            } else if (message.command == MAP_ENTER) {
                DataInputStream reader = message.reader();
                // Runs on the receiver thread; the volatile field lets the UI thread see the new
                // screen.
                GameCanvas.currentScreen = new MapScreen(reader.readUTF());
            }
        } catch (RecordStoreException | IOException e) {
            // A storage or read error ends the download the same way a lost connection does.
            fail(e);
        }
    }

    private void fail(Exception e) {
        // The connection callbacks pass null and are not logged.
        if (e != null) DevLog.logError("RESOURCES", e);
        closeStore();
        downloading = false;
        status = "Không kết nối được máy chủ. Nhấn phím để thử lại";
    }

    private void closeStore() {
        if (store == null) return;
        try {
            store.closeRecordStore();
        } catch (RecordStoreException ignore) {
        }
        // Cleared even when closing fails, so later answers are dropped by the store check.
        store = null;
    }

    @Override
    public void paint(Graphics g, int width, int height) {
        paintText(g, width, height, 0x10243e, status);
    }
}
