package nro;

/**
 * Callbacks of a GameSession; each runs on the session's receiver thread.
 */
public interface SessionHandler {
    void onConnected(boolean isMainSession);

    void onConnectFailed(boolean isMainSession);

    void onDisconnected(boolean isMainSession);

    /**
     * A callback that blocks holds up the receiver thread and every later message.
     */
    void onMessage(Message message);
}
