/*
 * A single connection: connect once, send byte frames, read incoming bytes from one stream.
 */
package nro.net;

import java.io.IOException;
import java.io.InputStream;

public interface Transport extends AutoCloseable {
    void connect() throws IOException;
    void send(byte[] bytes) throws IOException;
    InputStream getInput();
    boolean isConnected();
    @Override void close();
}
