/*
 * Declares one operation, send, which takes a Message to deliver.
 */
package nro;

public interface MessageSender {
    void send(Message message);
}
