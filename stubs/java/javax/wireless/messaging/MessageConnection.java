// Stand-in for JSR-120 (Wireless Messaging API), which no registry serves: only the members dalvarix uses.
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	/**
	 * Unlike JSR-120, this stub lacks the TEXT_MESSAGE and BINARY_MESSAGE constants, so callers
	 * pass "text" or "binary".
	 */
	Message newMessage(String type);

	Message newMessage(String type, String address);

	Message receive() throws IOException, InterruptedIOException;

	void setMessageListener(MessageListener listener) throws IOException;

	int numberOfSegments(Message message);

	void send(Message message) throws IOException, InterruptedIOException;
}
