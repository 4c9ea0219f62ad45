/*
 * Sends one text and one binary message through a message connection and checks that each message
 * keeps its payload, and the binary one its address, after sending.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.Test;

import dalvarix.MessageConnectionImpl;

/** The example of dalvarix: a text and a binary message sent through its connection. */
public class MessageExampleTest {
	@Test
	public void sendsATextAndABinaryMessage() throws Exception {
		MessageConnection connection = new MessageConnectionImpl("sms://10086");
		TextMessage text = (TextMessage) connection.newMessage("text");
		text.setAddress("sms://10086");
		text.setPayloadText("斗地主");
		connection.send(text);
		BinaryMessage binary = (BinaryMessage) connection.newMessage("binary");
		binary.setPayloadData(new byte[] { 1, 2, 3 });
		connection.send(binary);
		connection.close();
		// The payloads must be the same after send as before.
		assertEquals("斗地主", text.getPayloadText());
		assertArrayEquals(new byte[] { 1, 2, 3 }, binary.getPayloadData());
		assertEquals("sms://10086", binary.getAddress());
	}
}
